/*
 * Shows a form for editing an existing requisite: the caller passes the payment types and the
 * requisite to show(list, requisite), which picks the requisite's payment type, builds one input
 * row per field of that type and fills the rows with the stored values. Picking another type from
 * the overlay list rebuilds the rows through selectPaymentType. A shared text watcher enables the
 * save button only while every row has text. Saving sends the id, the type id, the account number,
 * the other fields as JSON and the default flag through TaxiApi.updateRequisite. On success the
 * requisites list reloads; on failure an error screen is pushed.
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

public class EditRequisiteScreenNew extends Screen {
	/**
	 * Requisite being edited; its id is what updateRequisite sends, so it must be set through
	 * show(list, requisite) or setRequisites before saving.
	 */
	private ApiResponseGetRequisites.Requisites curRequisite;
    protected ImageButton buttonBack;
    private RequisitesScreenNew requisitesScreen;
    protected MoneyErrorScreen errorScreen;

    protected RelativeLayout screen;
    private boolean isVisible = false;

    /**
     * Id of the payment type whose rows are on screen; it is sent on save instead of the
     * requisite's stored type.
     */
    private String curPaymentTypeId;

    private TextView requisiteName;
    private TableLayout tableLayout;
    /**
     * Row whose field has column "accountNumber"; null when the selected type has no such field.
     */
    private Field accountNumber;
    /**
     * Rows for every other field of the selected type, in the order the type lists them; replaced
     * with a new list on each type change.
     */
    private List<Field> additionalFields;
    private Button buttonCreate;
    /**
     * Kept in step with the overlay's visibility by showPaymentSystemScreen and
     * hidePaymentSystemScreen.
     */
    public boolean isPaymentSystemScreenVisible = false;

    private RelativeLayout screenPaymentSystem;
    private Switch isDefaultSwitch;
    private LinearLayout paymentTypeLayoutButton;
    private ListView listPaymentTypes;
    /**
     * Types offered in the overlay list; selectPaymentType searches it and falls back to its first
     * entry.
     */
    private List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes;

    /**
     * Returns the flag set by show() and hide(), not the view's actual visibility as
     * isCurrentScreenVisible does.
     */
    public boolean isShown(){
        return isVisible;
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }

    /**
     * Optional; without it a successful save only hides this screen.
     */
    public void setRequisiteScreen(RequisitesScreenNew requisitesScreen){
        this.requisitesScreen = requisitesScreen;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.requisite_create, viewGroup, false);

    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        buttonBack = v.findViewById(R.id.button_back_requisite_create);
        buttonBack.setOnClickListener( (view)->{this.hide();});
        screen = v.findViewById(R.id.requisite_create_screen);

        // Created here but only shown by pushing it after a failed save.
        errorScreen = new MoneyErrorScreen();
        errorScreen.hide();

        requisiteName = v.findViewById(R.id.requisite_create_payment_name);
        tableLayout = v.findViewById(R.id.list_requisite_fields);
        screenPaymentSystem = v.findViewById(R.id.choose_payment_system_layout);
        listPaymentTypes = v.findViewById(R.id.payment_system_list);

        ImageButton subButton = v.findViewById(R.id.button_payment_system_back);
        subButton.setOnClickListener(view->{
            hidePaymentSystemScreen();
        });

        // The type overlay starts hidden; the row that opens it is wired below.
        hidePaymentSystemScreen();
        isDefaultSwitch = v.findViewById(R.id.is_default_switch);
        isDefaultSwitch.setChecked(false);

        buttonCreate = v.findViewById(R.id.button_requisite_create);
        // The layout is shared with requisite creation, so the label is replaced here and again in
        // show().
        buttonCreate.setText("Сохранить");
        buttonCreate.setOnClickListener(view -> updateRequisite());


        paymentTypeLayoutButton = v.findViewById(R.id.requisite_create_payment_layout);
        paymentTypeLayoutButton.setOnClickListener((view)->{showPaymentSystemScreen();});

        // The form is visible as soon as its view exists; the field rows stay empty until
        // show(list, requisite) runs.
        show();
    }

    /**
     * Expects show(list, requisite) to have run, so that curRequisite and the rows exist; the
     * current row texts are read at click time.
     */
    private void updateRequisite(){

        // The switch becomes 1 when checked and 0 otherwise, matching how show() reads
        // current.isDefault.
        TaxiApi.updateRequisite(curRequisite.id, curPaymentTypeId, accountNumber.editText.getText().toString(), getJson(additionalFields), isDefaultSwitch.isChecked() == true ? 1 : 0, new ICallbackAddRequisite() {
            @Override
            public void fail(String error) {
                Log.d("updateRequisite", "Fail: " + error);
                // The reply can arrive after this screen is no longer added, so it shows nothing
                // then; the server's message is passed to the error screen.
                if (!isAdded()) return;
                errorScreen.show(error, new MoneyErrorScreen.ICallback() {
                    @Override
                    public void Callback() {
                    }
                });
                pushFragment(errorScreen);
            }

            @Override
            public void error(Throwable error) {
                if (!isAdded()) return;
                // Without a message the error screen uses its own default text.
                errorScreen.show(new MoneyErrorScreen.ICallback() {
                    @Override
                    public void Callback() {
                    }
                });
                pushFragment(errorScreen);
                Log.d("updateRequisite", "Error: " + error.getMessage());
            }

            @Override
            public void success() {
                // Calls refreshComplete and then autoRefresh(true) on the list screen's layout so
                // the list reloads with the saved change, then closes this form.
                if (requisitesScreen != null) {
                    Log.d("myLog", " success requisitesScreen.refreshRequisites();");
                    requisitesScreen.mPtrFrameLayout.refreshComplete();
                    requisitesScreen.mPtrFrameLayout.autoRefresh(true);
                }
                hide();
            }

        });
    }

    public void hidePaymentSystemScreen(){
        screenPaymentSystem.setVisibility(View.GONE);
        isPaymentSystemScreenVisible = false;
    }

    private void showPaymentSystemScreen(){
        screenPaymentSystem.setVisibility(View.VISIBLE);
        isPaymentSystemScreenVisible = true;
    }
    /**
     * Maps each field's name to its current text. A later field with the same name replaces an
     * earlier one; a JSONException stops the loop and the fields put so far are still returned.
     */
    public static JSONObject getJson(List<Field> fields) {
        JSONObject json = new JSONObject();
        Log.d("myLog","updateRequisite fields "+fields.toString());
        try {
            for (int i=0;i<fields.size();i++) {
                json.put(fields.get(i).name, fields.get(i).editText.getText().toString());
                Log.d("myLog", "updateRequisite json.put fields.get(i).name = " + fields.get(i).name + " fields.get(i).editText.getText() = " + fields.get(i).editText.getText().toString());
            }
        } catch (JSONException e) {
            Log.d("myLog", "updateRequisite JSONException " + e.toString());
            e.printStackTrace();
        }
        Log.d("myLog","updateRequisite JSONObject "+json.toString());
        return json;
    }

    /**
     * Every input row shares this watcher. Save stays enabled only while the account number and
     * every additional field are non-empty, so never for a type without an account number.
     */
    private TextWatcher editFieldsWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean enabled = (accountNumber != null && accountNumber.editText.getText().toString().length() != 0);

            if (enabled) {
                // Example: account number "123" with two additional rows, one empty; the loop
                // stops at the empty row and the button stays disabled.
                for (int i = 0; i < additionalFields.size(); i++) {
                    if (additionalFields.get(i).editText.length() == 0) {
                        enabled = false;
                        break;
                    }
                }
            }
            setCreateButtonEnabled(enabled);
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * A disabled button is dimmed to 30% opacity, an enabled one is fully opaque.
     */
    private void setCreateButtonEnabled(boolean value){
        buttonCreate.setEnabled(value);
        if (value){
            buttonCreate.setAlpha(1f);
        } else {
            buttonCreate.setAlpha(0.3f);
        }
    }

    /**
     * Builds one row from a field description with keys "name", "nameRu" and "column"; "name"
     * becomes the JSON key on save, "nameRu" the visible title.
     */
    private void createFieldItem(JSONObject field){
        Log.d("myLog","createFieldItem field = "+field.toString());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.requisite_item_edit,tableLayout,false);

        // If a key is missing, getString throws and it and the keys after it stay empty; e.g. no
        // "nameRu" leaves column empty, so the row counts as an additional field.
        String name = "", nameRu = "", column = "";
        try {
            name = field.getString("name");
            nameRu = field.getString("nameRu");
            column = field.getString("column");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView title = view.findViewById(R.id.requisite_item_edit_title);
        title.setText(nameRu);

        EditText value = view.findViewById(R.id.requisite_item_edit_value);
        // The watcher is attached before the text is reset, so the button state is worked out
        // again as each row is added.
        value.addTextChangedListener(editFieldsWatcher);

        // If two fields carry this column, the later one becomes accountNumber while both rows
        // stay on screen.
        if (column.equals("accountNumber")){
            accountNumber = new Field(name, value);
        } else {
            additionalFields.add(new Field(name, value));
        }

        value.setText("");

        tableLayout.addView(view);
    }
    /**
     * Looks the id up in paymentTypes; on a match it clears the old rows, rebuilds the overlay
     * list with the id marked, and resets accountNumber and additionalFields before creating the
     * new rows, so values typed for the previous type are lost. With no match and an empty list
     * nothing changes.
     */
    public void selectPaymentType(String paymentTypeId){
        boolean notFound = true;
        for (int i=0;i<paymentTypes.size();i++){
            Log.d("PAYMENT_CMP", paymentTypeId + " == " + paymentTypes.get(i).bPaymentTypeId);
            if(paymentTypes.get(i).bPaymentTypeId.equals(paymentTypeId)){
                ApiResponseGetPaymentTypes.PaymentType curPaymentType = paymentTypes.get(i);
                Log.d("REQUISITES","PT: "+curPaymentType.paymentTypeFields);
                curPaymentTypeId = curPaymentType.bPaymentTypeId;
                requisiteName.setText(curPaymentType.paymentTypeName);
                tableLayout.removeAllViews();
                JSONArray fields = curPaymentType.getFields();
                // The adapter receives the requested id, which is how the list knows which entry
                // to mark.
                PaymentTypeAdapter ptAdapter = new PaymentTypeAdapter(paymentTypes, getActivity(), paymentTypeId);
                listPaymentTypes.setAdapter(ptAdapter);
                listPaymentTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        // Returns early only when the list is disabled and paymentTypes is set;
                        // otherwise the clicked position selects that type, which rebuilds these
                        // rows.
                        if(!parent.isEnabled() && paymentTypes != null) {
                            return;
                        }
                        ApiResponseGetPaymentTypes.PaymentType curPaymentType = paymentTypes.get(pos);
                        selectPaymentType(curPaymentType.bPaymentTypeId);
                        hidePaymentSystemScreen();
                    }
                });
                // Reset before the rows are built, because createFieldItem fills these as it goes.
                additionalFields = new ArrayList<>();
                accountNumber = null;
                for (int j = 0; j < fields.length(); j++) {
                    try {
                        createFieldItem(fields.getJSONObject(j));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                notFound = false;
                break;
            }
        }
        // A type no longer offered falls back to the first one.
        if(notFound && !paymentTypes.isEmpty()){
            ApiResponseGetPaymentTypes.PaymentType curPaymentType = paymentTypes.get(0);
            Log.d("REQUISITES","PT: "+curPaymentType.paymentTypeFields);
            curPaymentTypeId = curPaymentType.bPaymentTypeId;
            requisiteName.setText(curPaymentType.paymentTypeName);
            tableLayout.removeAllViews();
            JSONArray fields = curPaymentType.getFields();
            // The adapter still receives the requested id, not the id of the first type chosen
            // here.
            PaymentTypeAdapter ptAdapter = new PaymentTypeAdapter(paymentTypes, getActivity(), paymentTypeId);
            listPaymentTypes.setAdapter(ptAdapter);
            listPaymentTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    if(!parent.isEnabled() && paymentTypes != null) {
                        return;
                    }
                    ApiResponseGetPaymentTypes.PaymentType curPaymentType = paymentTypes.get(pos);
                    selectPaymentType(curPaymentType.bPaymentTypeId);
                    hidePaymentSystemScreen();
                }
            });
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
    /**
     * Stores the data without building rows or showing anything; show(list, requisite) does both.
     */
    public void setRequisites(List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes, ApiResponseGetRequisites.Requisites current){
        this.paymentTypes = paymentTypes;
        this.curRequisite = current;
    }

    /**
     * Order matters: paymentTypes must be set before selectPaymentType, and the stored values can
     * only be written after it has created the rows.
     */
    public void show(List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes, ApiResponseGetRequisites.Requisites current){
        this.paymentTypes = paymentTypes;
        show();
        curRequisite = current;

        // The id is turned into a string to compare with bPaymentTypeId; if the type is gone the
        // first type's rows are filled instead.
        selectPaymentType(current.bPaymentTypeId + "");
        if (accountNumber != null)
            accountNumber.editText.setText(current.accountNumber);

        isDefaultSwitch.setChecked(current.isDefault != 0);

        for(int i=0;i<current.paymentTypeFields.size();i++) {
            Log.d("REQUISITES","["+i+"]: "+current.paymentTypeFields.get(i).name+" "+current.paymentTypeFields.get(i).column);
        }
        // Only rows whose name is a key in current.additional get a value; the others stay empty,
        // which keeps save disabled.
        for(int i=0;i<additionalFields.size();i++) {
            Log.d("REQUISITES","__["+i+"]__: "+additionalFields.get(i).name);
            String fieldName = additionalFields.get(i).name;
            if(current.additional.containsKey(fieldName))
                additionalFields.get(i).editText.setText(current.additional.get(fieldName));
        }

    }

    @Override
    public void show() {
        screen.setVisibility(View.VISIBLE);
        isVisible = true;
        buttonCreate.setText("Сохранить");
        buttonCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRequisite();
            }
        });
    }

    @Override
    public void hide() {
        screen.setVisibility(View.GONE);
        isVisible = false;
    }

    /**
     * Pairs a field's server name with the input that holds its value.
     */
    private class Field {
        public String name;
        public EditText editText;

        public Field(String name, EditText editText){
            this.name = name;
            this.editText = editText;
        }
    }
}
