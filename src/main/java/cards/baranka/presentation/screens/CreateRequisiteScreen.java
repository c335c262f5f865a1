/*
 * Runs a screen for adding a payment requisite: the user picks a payment type, fills in the input
 * rows that type defines, and sends them to the server. The payment type list comes in through
 * show(List), and selectPaymentType depends on it; onViewCreated selects the first type only if
 * the list is already there. selectPaymentType rebuilds the rows through createFieldItem, which
 * puts the row whose column is accountNumber into accountNumber and every other row into
 * additionalFields. A shared TextWatcher re-checks those rows on each edit to enable or disable
 * the Create button. createRequisite sends the type id, the account number, the other rows as JSON
 * and the default flag, then asks the linked RequisitesScreen to refresh on success.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cards.baranka.R;
import cards.baranka.data.callbacks.ICallbackAddRequisite;
import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes;
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.presentation.adapters.PaymentTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateRequisiteScreen extends Screen {
    /**
     * One input row: the key sent to the server, its EditText, and the row view that show and hide
     * toggle. fieldIdx indexes the registration-field list passed to isRequired.
     */
    public static class Field {
        public String name;
        public EditText editText;
        public String lastValue;
        public int fieldIdx;
        private View viewParent;

        public Field(String name, View viewParent, EditText editText, int fieldIdx) {
            this.name = name;
            this.viewParent = viewParent;
            this.editText = editText;
            this.fieldIdx = fieldIdx;
            this.lastValue = "";
        }

        /**
         * True only when the entry at fieldIdx is both visible and required; the list must hold at
         * least fieldIdx + 1 entries, or get throws.
         */
        public boolean isRequired(List<ApiResponseGetRegistrationFields.Field> fields) {
             return fields.get(fieldIdx).visible && fields.get(fieldIdx).required;
        }

        public void show() {
            // Visibility is set only when it differs, so repeated calls leave the row untouched;
            // hide below works the same way.
            if(this.viewParent.getVisibility() != View.VISIBLE) {
                this.viewParent.setVisibility(View.VISIBLE);
            }
        }

        public void hide() {
            if(this.viewParent.getVisibility() != View.GONE) {
                this.viewParent.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Notified after a successful create; it may stay null, and then no refresh is requested.
     */
    private RequisitesScreen requisitesScreen;
    /**
     * Rows other than the account number. selectPaymentType replaces it with a new list each time,
     * and createFieldItem fills it; the rows' names become the keys of the JSON that is sent.
     */
    private List<Field> additionalFields;
    private Switch isDefaultSwitch;
    private LinearLayout paymentTypeLayoutButton;
    /**
     * Mirrors whether the payment type chooser is shown; showPaymentSystemScreen and
     * hidePaymentSystemScreen keep it in step.
     */
    public boolean isPaymentSystemScreenVisible = false;

    /**
     * Id of the selected payment type, sent with the request; null until a type is selected.
     */
    private String curPaymentTypeId;
    /**
     * Row whose column is accountNumber; null when the selected type has none, and createRequisite
     * then refuses to send.
     */
    private Field accountNumber;
    private RelativeLayout screenPaymentSystem;
    private TextView requisiteName;
    private TableLayout tableLayout;
    private Button buttonCreate;
    private List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes;
    private ListView listPaymentTypes;
    protected ImageButton buttonBack;
    protected MoneyErrorScreen errorScreen;
    protected RelativeLayout screen;

    /**
     * Only show() sets it; isShown reports this flag, while isCurrentScreenVisible reads the root
     * layout's visibility instead.
     */
    private boolean isVisible = false;

    public boolean isShown() {
        return isVisible;
    }
    public void setRequisiteScreen(RequisitesScreen screen) {
        requisitesScreen = screen;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.requisite_create, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back on the form hides the whole screen.
        buttonBack =  view.findViewById(R.id.button_back_requisite_create);
        CreateRequisiteScreen inst = this;
        buttonBack.setOnClickListener(v -> inst.hide());

        screen = view.findViewById(R.id.requisite_create_screen);

        errorScreen = new MoneyErrorScreen();
        requisiteName =  view.findViewById(R.id.requisite_create_payment_name);
        tableLayout =  view.findViewById(R.id.list_requisite_fields);
        screenPaymentSystem =  view.findViewById(R.id.choose_payment_system_layout);
        listPaymentTypes =  view.findViewById(R.id.payment_system_list);
        // This button belongs to the chooser and closes only the chooser, leaving the form open.
        ImageButton buttonBack =  view.findViewById(R.id.button_payment_system_back);
        buttonBack.setOnClickListener(v -> inst.hidePaymentSystemScreen());
        // The chooser starts hidden so that the form is what appears first.
        hidePaymentSystemScreen();

        isDefaultSwitch = view.findViewById(R.id.is_default_switch);
        isDefaultSwitch.setChecked(true);

        buttonCreate =  view.findViewById(R.id.button_requisite_create);
        buttonCreate.setText("Добавить");
        buttonCreate.setOnClickListener(v -> inst.createRequisite());

        paymentTypeLayoutButton = view.findViewById(R.id.requisite_create_payment_layout);
        paymentTypeLayoutButton.setOnClickListener(v -> inst.showPaymentSystemScreen());
        // Needs paymentTypes from show(List) and the views found above; with no list yet, no rows
        // are built here.
        if (paymentTypes != null && !paymentTypes.isEmpty()) {
            selectPaymentType(paymentTypes.get(0).bPaymentTypeId);
        }
    }

    private void createRequisite() {
        // accountNumber is null when no type was selected or the selected type has no
        // accountNumber column; a toast is shown instead of a request.
        if (accountNumber == null) {
            Toast.makeText(getContext(), R.string.no_payment_methods, Toast.LENGTH_SHORT).show();
            return;
        }

        // The default switch is sent as 1 when checked and 0 otherwise.
        TaxiApi.addRequisite(curPaymentTypeId, accountNumber.editText.getText().toString(), getJson( additionalFields),  (isDefaultSwitch.isChecked() ? 1 : 0), new ICallbackAddRequisite() {
            @Override
            public void fail(String errorMessage) {
                Log.d("createRequisite", "Fail: " + errorMessage);
                // The callback can arrive after the fragment is detached, and isAdded stops the
                // error screen from being pushed then. fail shows the server's message, while
                // error shows the screen without one.
                if (!isAdded()) return;
                pushFragment(errorScreen);
                errorScreen.show(errorMessage, () -> {});
            }

            @Override
            public void error(Throwable t) {
                Log.d("createRequisite", "Error: " + t.getMessage());
                if (!isAdded()) return;
                pushFragment(errorScreen);
                errorScreen.show(() -> {});
            }

            @Override
            public void success() {
                // The owning list is asked to refresh before this screen hides.
                onRequisiteCreated();
                hide();
            }
        });
    }

    protected void onRequisiteCreated() {
        if (requisitesScreen != null)
            requisitesScreen.refreshRequisites();
    }

    public void hidePaymentSystemScreen() {
        screenPaymentSystem.setVisibility(View.GONE);
        isPaymentSystemScreenVisible = false;
    }

    private void showPaymentSystemScreen() {
        screenPaymentSystem.setVisibility(View.VISIBLE);
        isPaymentSystemScreenVisible = true;
    }

    @Override
    public void show() {
        // Each show resets the default switch to checked and re-binds Create, so those settings do
        // not carry over from an earlier visit; text typed into the rows stays as it was.
        screen.setVisibility(View.VISIBLE);
        isDefaultSwitch.setChecked(true);
        buttonCreate.setText("Добавить");
        buttonCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createRequisite();
            }
        });
        isVisible = true;
    }

    /**
     * Builds a flat object that maps each field name to its current text, e.g. names a and b with
     * texts 1 and 2 give {"a":"1","b":"2"}. An empty list gives {}, a repeated name keeps the last
     * text, and a JSONException stops the loop, returning the pairs put before it.
     */
    public static JSONObject getJson(List<Field> fields) {
        JSONObject temp = new JSONObject();
        try {
            for (int i = 0; i < fields.size(); ++i) {
                temp.put(fields.get(i).name, fields.get(i).editText.getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return temp;
    }

    /**
     * One watcher is shared by every row's EditText, so any edit re-checks all current rows.
     */
    private TextWatcher editFieldsWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean allTrue;
            // Create is enabled only when the account number and every additional field are
            // non-empty. For a type without an account number (and for rows built before it) only
            // the additional fields count; Create then shows a toast instead of sending.
            allTrue = accountNumber == null || !(accountNumber.editText.getText().toString().length() == 0);
            if (allTrue)
                for (int i = 0; i < additionalFields.size(); ++i) {
                    // EditText.length counts the current text, the same as getText().length().
                    if (additionalFields.get(i).editText.length() == 0) {
                        allTrue = false;
                        break;
                    }
                }
            setCreateButtonEnabled(allTrue);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The disabled button is drawn at 30% opacity so its state can be seen.
     */
    private void setCreateButtonEnabled(boolean enabled) {
        buttonCreate.setEnabled(enabled);
        if (enabled)
            buttonCreate.setAlpha(1.0f);
        else
            buttonCreate.setAlpha(0.3f);
    }

    /**
     * Expects the keys name (the request key), nameRu (the label) and column. On a JSONException
     * the strings not yet read stay empty, so a field whose column is missing becomes an
     * additional field.
     */
    private void createFieldItem(JSONObject field) {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.requisite_item_edit, tableLayout, false);

        String fieldName = "";
        String fieldNameRu = "";
        String column = "";
        try {
            fieldName = field.getString("name");
            fieldNameRu = field.getString("nameRu");
            column = field.getString("column");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView title = item.findViewById(R.id.requisite_item_edit_title);
        title.setText(fieldNameRu);

        EditText value = item.findViewById(R.id.requisite_item_edit_value);
        value.addTextChangedListener(editFieldsWatcher);
        // Every row gets fieldIdx 0.
        if (column.equals("accountNumber"))
            accountNumber = new Field(fieldName, item, value, 0);
        else
            additionalFields.add(new Field(fieldName, item, value, 0));

        // Setting the text fires the watcher, so the Create state is recomputed after each row;
        // because the new row is empty, the button ends up disabled. A type with no fields never
        // triggers the watcher, and the button keeps its earlier state.
        value.setText("");
        tableLayout.addView(item);
    }

    /**
     * Does nothing when no type has the id; otherwise only the first match is used, because of the
     * break at the end.
     */
    public void selectPaymentType(String paymentTypeId) {
        for (int i = 0; i < paymentTypes.size(); ++i) {
            if (!paymentTypes.get(i).bPaymentTypeId.equals(paymentTypeId))
                continue;

            ApiResponseGetPaymentTypes.PaymentType payment = paymentTypes.get(i);
            this.curPaymentTypeId = payment.bPaymentTypeId;

            requisiteName.setText(payment.paymentTypeName);

            tableLayout.removeAllViews();
            JSONArray fields = payment.getFields();

            // The adapter is rebuilt with the selected id each time, and the click listener is
            // bound again; clicking a type runs this method again for that type and closes the
            // chooser.
            PaymentTypeAdapter adapter = new PaymentTypeAdapter(paymentTypes, getContext(), paymentTypeId);
            listPaymentTypes.setAdapter(adapter);
            CreateRequisiteScreen inst = this;
            listPaymentTypes.setOnItemClickListener((parent, view, position, id) ->  {
                if (parent.isEnabled() || inst.paymentTypes == null) {
                    inst.selectPaymentType(paymentTypes.get(position).bPaymentTypeId);
                    inst.hidePaymentSystemScreen();
                }
            });

            // The list is recreated and the account number forgotten before the loop because
            // createFieldItem fills them; fields from a previously selected type would otherwise be
            // sent too.
            additionalFields = new ArrayList<>();
            // Cleared so that a type without an accountNumber column leaves it null, which
            // createRequisite checks.
            accountNumber = null;

            for (int j = 0; j < fields.length(); ++j) {
                try {
                    JSONObject fieldObject = fields.getJSONObject(j);
                    this.createFieldItem(fieldObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            break;
        }
    }

    /**
     * Only stores the list and changes no views; a type appears only when onViewCreated or a
     * caller runs selectPaymentType afterwards.
     */
    public void show(List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes) {
        this.paymentTypes = paymentTypes;
    }

    @Override
    public void hide() {
        // Closing goes through onBackPressed rather than changing visibility here.
        onBackPressed();
    }

    @Override
    public boolean isCurrentScreenVisible() {
        // Reads the root layout's visibility, unlike isShown, which reads the isVisible flag.
        return screen.getVisibility() == View.VISIBLE;
    }
}
