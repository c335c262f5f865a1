/*
 * Lets the user edit one saved payment requisite: choose its payment type, fill in the fields that
 * type defines, mark it as default and save it to the server. setRequisites must run before the
 * view is created, because onViewCreated ends by calling show, which reads the stored requisite
 * and the payment type list. show calls selectPaymentType, which rebuilds the input rows from the
 * type's field descriptions and records the account number row and the other rows; show then
 * copies the requisite's saved values into them. A shared text watcher keeps Save enabled only
 * while the rows are filled, and Save sends them through TaxiApi.updateRequisite.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cards.baranka.R;
import cards.baranka.data.callbacks.ICallbackAddRequisite;
import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes;
import cards.baranka.data.dataModels.ApiResponseGetRequisites;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.presentation.adapters.PaymentTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditRequisiteScreen extends Screen {

    /**
     * Set by show and cleared by hide; isShown reports this flag, while isCurrentScreenVisible
     * checks the root layout's visibility instead.
     */
    private boolean isVisible = false;
    /**
     * True while the payment type chooser overlay is shown; showPaymentSystemScreen and
     * hidePaymentSystemScreen keep it in step with the overlay's visibility.
     */
    public boolean isPaymentSystemScreenVisible = false;
    protected RelativeLayout screen;
    protected MoneyErrorScreen errorScreen;
    private RequisitesScreen requisitesScreen;
    /**
     * Row whose field description has column "accountNumber"; its text is sent as the account
     * number. Null until such a row is built for the current type.
     */
    private Field accountNumber;
    /**
     * Every other row of the current type, in the order of the type's field list; replaced on each
     * type selection.
     */
    private List<Field> additionalFields;
    private LinearLayout paymentTypeLayoutButton;
    private TextView requisiteName;
    private RelativeLayout screenPaymentSystem;
    private ListView listPaymentTypes;
    private TableLayout tableLayout;
    private Switch isDefaultSwitch;
    private Button buttonCreate;
    protected ImageButton buttonBack;
    /**
     * Set by setRequisites together with curRequisite; selectPaymentType searches it by
     * bPaymentTypeId.
     */
    private List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes;
    private ApiResponseGetRequisites.Requisites curRequisite;
    /**
     * Type id sent on save; it is the selected or fallback type, so it can differ from the
     * requisite's stored type.
     */
    private String curPaymentTypeId;
    /**
     * Attached to every row's EditText in createFieldItem, so any edit re-checks whether Save may
     * be enabled.
     */
    private TextWatcher editFieldsWatcher = new TextWatcher() {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Save is enabled only when the account number and every additional field are non-empty.
        // With no additional fields, the account number alone is enough; without an account number
        // (a type with none, or a row built before it) Save stays disabled.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean en = false;
            if (accountNumber != null && accountNumber.editText.getText().toString().length() != 0) {
                en = true;
                for (int i = 0; i < additionalFields.size(); i++) {
                    if (additionalFields.get(i).editText.length() == 0) {
                        en = false;
                        break;
                    }
                }
            }
            setCreateButtonEnabled(en);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public boolean isShown() {
        return isVisible;
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == RelativeLayout.VISIBLE;
    }

    //для обновления информации на экране реквизитов
    public void setRequisiteScreen(RequisitesScreen rs) {
        requisitesScreen = rs;
    }

    /**
     * Pairs the server-side field key with the EditText holding its value; name becomes the JSON
     * key in getJson.
     */
    private class Field {
        public String name;
        public EditText editText;

        public Field(String aName, EditText et) {
            name = aName;
            editText = et;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.requisite_create, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buttonBack = view.findViewById(R.id.button_back_requisite_create);
        // Back closes this whole screen through hide, not just the chooser overlay.
        buttonBack.setOnClickListener(v -> hide());

        this.screen = view.findViewById(R.id.requisite_create_screen);

        // One error screen is made per view and reused by both failure callbacks of the save
        // request.
        errorScreen = new MoneyErrorScreen();
        errorScreen.hide();

        requisiteName = view.findViewById(R.id.requisite_create_payment_name);
        tableLayout = view.findViewById(R.id.list_requisite_fields);
        screenPaymentSystem = view.findViewById(R.id.choose_payment_system_layout);
        listPaymentTypes = view.findViewById(R.id.payment_system_list);

        ImageButton backButton = view.findViewById(R.id.button_payment_system_back);
        backButton.setOnClickListener(v -> hidePaymentSystemScreen());
        // The chooser starts hidden; tapping the payment type row opens it.
        hidePaymentSystemScreen();

        isDefaultSwitch = view.findViewById(R.id.is_default_switch);
        isDefaultSwitch.setChecked(false);
        buttonCreate = view.findViewById(R.id.button_requisite_create);
        buttonCreate.setText("Сохранить");
        buttonCreate.setOnClickListener(v -> updateRequisite());

        paymentTypeLayoutButton = view.findViewById(R.id.requisite_create_payment_layout);
        paymentTypeLayoutButton.setOnClickListener(v -> showPaymentSystemScreen());

        // Fills the form from the requisite given to setRequisites; without that call curRequisite
        // is null here.
        show();
    }

    /**
     * Sends the current form: requisite id, chosen type id, account number text, the additional
     * rows as JSON and the default switch as 1 or 0. On success the requisites list is refreshed,
     * if one was linked, and the screen closes.
     */
    private void updateRequisite() {
        Log.d("myLog", "updateRequisite fields " + curRequisite.id + " " + curPaymentTypeId + " " + accountNumber.editText.getText().toString() + " " + getJson(additionalFields) + " " + isDefaultSwitch.isChecked());
        TaxiApi.updateRequisite(curRequisite.id, curPaymentTypeId, accountNumber.editText.getText().toString(), getJson(additionalFields), isDefaultSwitch.isChecked() ? 1 : 0, new ICallbackAddRequisite() {
            @Override
            public void success() {
                if (requisitesScreen != null) {
                    requisitesScreen.refreshRequisites();
                }

                hide();
            }

            @Override
            public void fail(String message) {
                Log.d("updateRequisite", "Fail: " + message);
                // The reply can arrive after the fragment is detached; then no error screen is
                // pushed.
                if (!isAdded()) return;
                // The empty callback means closing the error screen leaves this form as it was.
                errorScreen.show(message, new MoneyErrorScreen.ICallback() {
                    @Override
                    public void Callback() {

                    }
                });
                pushFragment(errorScreen);
            }

            @Override
            public void error(Throwable error) {
                if (!isAdded()) return;
                // No server message is available here, so the error screen is shown without one
                // and the cause is only logged.
                errorScreen.show(new MoneyErrorScreen.ICallback() {
                    @Override
                    public void Callback() {

                    }
                });
                pushFragment(errorScreen);
                Log.d("updateRequisite", "Error: " + error.getMessage());
            }
        });
    }

    public void hidePaymentSystemScreen() {
        screenPaymentSystem.setVisibility(RelativeLayout.GONE);
        isPaymentSystemScreenVisible = false;
    }

    private void showPaymentSystemScreen() {
        screenPaymentSystem.setVisibility(RelativeLayout.VISIBLE);
        isPaymentSystemScreenVisible = true;
    }

    /**
     * Builds one JSON object keyed by each field's name with its current text. Example: rows named
     * "bik" with "123" and "inn" with "45" give {"bik":"123","inn":"45"}. A duplicate name keeps
     * the last row's text, since put replaces the earlier value.
     */
    public static JSONObject getJson(List<Field> fields) {
        JSONObject json = new JSONObject();
        Log.d("myLog", "updateRequisite fields " + fields.toString());
        try {
            for (int i = 0; i < fields.size(); i++) {
                json.put(fields.get(i).name, fields.get(i).editText.getText().toString());
                Log.d("myLog", "updateRequisite json.put fields.get(i).name = " + fields.get(i).name + " fields.get(i).editText.getText() = " + fields.get(i).editText.getText().toString());
            }
        } catch (JSONException e) {
            // On a JSON error the object built so far is still returned.
            Log.d("myLog", "updateRequisite JSONException " + e.toString());
            e.printStackTrace();
        }
        Log.d("myLog", "updateRequisite JSONObject " + json.toString());
        return json;
    }

    /**
     * Disabled Save is also drawn at 30% opacity so its state is visible.
     */
    private void setCreateButtonEnabled(boolean en) {
        buttonCreate.setEnabled(en);
        if (en) {
            buttonCreate.setAlpha(1.0f);
        } else {
            buttonCreate.setAlpha(0.3f);
        }
    }

    /**
     * Inflates one editable row from a field description with keys name, nameRu and column, shows
     * nameRu as its title and files the row as the account number when column is "accountNumber",
     * otherwise as an additional field. Example:
     * {"name":"card","nameRu":"Card","column":"accountNumber"} sets accountNumber with key "card".
     */
    private void createFieldItem(JSONObject field) {
        Log.d("myLog", "createFieldItem field = " + field.toString());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View item = inflater.inflate(R.layout.requisite_item_edit, tableLayout, false);
        String name = "";
        String nameRu = "";
        String column = "";
        // A missing key stops the reads at that point and leaves the later values empty; an empty
        // column files the row as an additional field.
        try {
            name = field.getString("name");
            nameRu = field.getString("nameRu");
            column = field.getString("column");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView title = item.findViewById(R.id.requisite_item_edit_title);
        title.setText(nameRu);

        EditText value = item.findViewById(R.id.requisite_item_edit_value);
        // The watcher is attached before the text is set, so the setText below already runs it and
        // updates Save for the rows built so far.
        value.addTextChangedListener(editFieldsWatcher);

        if (column.equals("accountNumber")) {
            accountNumber = new Field(name, value);
        } else {
            additionalFields.add(new Field(name, value));
        }

        // Every row starts empty; show fills in saved values afterwards.
        value.setText("");
        tableLayout.addView(item);
    }

    /**
     * Makes the type with the given id current: sets the title and curPaymentTypeId, rebinds the
     * chooser list and rebuilds the rows from the type's fields. An unknown id falls back to the
     * first type, and an empty type list changes nothing.
     */
    public void selectPaymentType(String paymentTypeId) {
        boolean found = false;
        // The first type whose id matches wins; the break below ends the search.
        for (int i = 0; i < paymentTypes.size(); i++) {
            Log.d("PAYMENT_CMP", paymentTypeId + " == " + paymentTypes.get(i).bPaymentTypeId);
            if (paymentTypes.get(i).bPaymentTypeId.equals(paymentTypeId)) {
                found = true;
                ApiResponseGetPaymentTypes.PaymentType payType = paymentTypes.get(i);

                Log.d("REQUISITES", "PT: " + payType.paymentTypeFields);

                curPaymentTypeId = payType.bPaymentTypeId;

                requisiteName.setText(payType.paymentTypeName);

                // Clears the old rows before the new type's rows are added.
                tableLayout.removeAllViews();

                JSONArray fields = payType.getFields();

                // Adapter and click handler are rebound on every selection, so they reflect the
                // latest call.
                PaymentTypeAdapter adapter = new PaymentTypeAdapter(this.paymentTypes, getActivity(), paymentTypeId);
                listPaymentTypes.setAdapter(adapter);
                listPaymentTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (!parent.isEnabled() && EditRequisiteScreen.this.paymentTypes != null) {
                            return;
                        }

                        ApiResponseGetPaymentTypes.PaymentType paymentType = EditRequisiteScreen.this.paymentTypes.get(position);
                        // Picking an item reselects through this same method, so the rows are
                        // rebuilt for the picked type, then the chooser closes.
                        selectPaymentType(paymentType.bPaymentTypeId);
                        hidePaymentSystemScreen();
                    }
                });


                // This list must be replaced and the account number forgotten before the loop,
                // because createFieldItem fills them. Otherwise rows from the previously selected
                // type would still be sent.
                additionalFields = new ArrayList<>();
                accountNumber = null;
                for (int j = 0; j < fields.length(); j++) {
                    try {
                        // A malformed entry is skipped and the remaining fields are still built.
                        createFieldItem(fields.getJSONObject(j));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;
            }
        }

        if (!found) {
            // A type no longer offered falls back to the first one.
            if (!paymentTypes.isEmpty()) {
                ApiResponseGetPaymentTypes.PaymentType payType = paymentTypes.get(0);

                Log.d("REQUISITES", "PT: " + payType.paymentTypeFields);

                curPaymentTypeId = payType.bPaymentTypeId;

                requisiteName.setText(payType.paymentTypeName);
                tableLayout.removeAllViews();

                JSONArray fields = payType.getFields();

                // The adapter is given the unmatched requested id, not the fallback type's id.
                PaymentTypeAdapter adapter = new PaymentTypeAdapter(this.paymentTypes, getActivity(), paymentTypeId);
                listPaymentTypes.setAdapter(adapter);
                listPaymentTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (!parent.isEnabled() && EditRequisiteScreen.this.paymentTypes != null) {
                            return;
                        }

                        ApiResponseGetPaymentTypes.PaymentType paymentType = EditRequisiteScreen.this.paymentTypes.get(position);
                        selectPaymentType(paymentType.bPaymentTypeId);
                        hidePaymentSystemScreen();
                    }
                });

                // Same reset as in the matched branch, for the same reason.
                additionalFields = new ArrayList<>();
                accountNumber = null;
                for (int j = 0; j < fields.length(); j++) {
                    try {
                        createFieldItem(fields.getJSONObject(j));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Must be called before the view is created, since onViewCreated calls show, which reads both
     * values.
     */
    public void setRequisites(List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes, ApiResponseGetRequisites.Requisites curRequisite) {
        this.paymentTypes = paymentTypes;
        this.curRequisite = curRequisite;
    }

    @Override
    public void show() {
        isVisible = true;

        // The id is turned into a string to compare with bPaymentTypeId; this builds the rows that
        // the lines below fill.
        selectPaymentType(curRequisite.bPaymentTypeId+"");

        // Null when the selected type has no account number field; then there is nothing to fill.
        if(this.accountNumber != null)
        {
            // setText fires the shared watcher, so Save becomes enabled once the saved values are
            // loaded and complete.
            this.accountNumber.editText.setText(curRequisite.accountNumber);
        }

        // Any non-zero isDefault turns the switch on.
        isDefaultSwitch.setChecked(curRequisite.isDefault == 0 ? false : true);

        for(int i = 0; i < curRequisite.paymentTypeFields.size(); i++)
        {
            Log.d("REQUISITES", "["+i+"]: " + curRequisite.paymentTypeFields.get(i).name + " " + curRequisite.paymentTypeFields.get(i).column);
        }

        // Saved additional values are matched to rows by field name; rows with no saved value stay
        // empty, for example after a fallback to a type with other fields.
        for(int i = 0; i < additionalFields.size(); i++)
        {
            Log.d("REQUISITES", "__["+i+"]__: " + additionalFields.get(i).name);
            String key = additionalFields.get(i).name;
            if(curRequisite.additional.containsKey(key))
            {
                additionalFields.get(i).editText.setText(curRequisite.additional.get(key));
            }
        }
    }

    @Override
    public void hide() {
        // The flag is cleared first; closing is then left to the base Screen's onBackPressed.
        isVisible = false;
        onBackPressed();
    }
}
