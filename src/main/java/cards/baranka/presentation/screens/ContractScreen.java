/*
 * Builds and runs a contract-acceptance form inside the current activity's layout. show(title,
 * fields) clears the table and adds the contract HTML header, then creates one row per
 * server-described field according to its type. Editable rows go into three lists (text/date,
 * checkbox, select), each entry keeping an index into registrationFields. Row listeners re-check
 * the required entries and enable or disable the apply button through RegistrationScreen helpers.
 * Apply serializes the lists to JSON, validates them with TaxiApi.validateContract, and only on
 * success calls processContract and moves on; the lists are null until show() runs.
 */
package cards.baranka.presentation.screens;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cards.baranka.R;
import cards.baranka.data.callbacks.ICallbackAddRequisite;
import cards.baranka.data.callbacks.ICallbackValidateRegistration;
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields;
import cards.baranka.data.local.UserInfo;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.presentation.activities.AuthorizeActivity;
import cards.baranka.presentation.activities.MainActivity;
import cards.baranka.presentation.activities.WelcomeActivity;
import cards.baranka.presentation.screens.registration.RegistrationScreen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ContractScreen extends Screen {

    /**
     * Set by show() and hide(); isCurrentScreenVisible ignores this flag and reads the view's
     * visibility instead.
     */
    public boolean isVisible = false;

    RelativeLayout screen;
    TableLayout tableLayout;
    Button buttonApply;
    /**
     * Text and date rows in creation order; each entry's fieldIdx points into registrationFields,
     * which is where isRequired and submitOnChange are looked up.
     */
    protected List<CreateRequisiteScreen.Field> fields;
    private List<RegistrationScreen.SelectionField> selectionFields;
    private List<RegistrationScreen.CheckboxField> checkBoxFields;
    protected Context context;
    protected FragmentActivity fa;
    protected TextView textErrorValidation;
    /**
     * The picker writes dates in this pattern and the date field parses it back when reopened, so
     * both sides must keep the same format.
     */
    private static final String DATE_PICKER_FORMAT = "dd.MM.yyyy";
    /**
     * Holds the most recently created phone field; a second phone field would replace the
     * reference.
     */
    EditText textPhone;

    /**
     * One watcher is shared by every text and date field, so any keystroke re-checks all of them,
     * not just the edited one.
     */
    private TextWatcher editFieldsWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            // Starts from the checkbox result so the button reflects both kinds of input; there is
            // no early break because the loop must also refresh lastValue on every field.
            boolean newStatus = isAllRequiredCheckboxesFilled();
            boolean needToSubmitChanges = false;
            for (int s = 0; s < fields.size(); s++) {

                CreateRequisiteScreen.Field f =  fields.get(s);

                if (f.isRequired(registrationFields) && f.editText.length() == 0) {
                    newStatus = false;
                }

                // Compares with the value recorded on the previous change; e.g. lastValue "12" and
                // current text "123" on a submit-on-change field marks a submit.
                if (registrationFields.get(f.fieldIdx).submitOnChange &&
                        f.editText.getText().toString().compareTo(f.lastValue)!=0) {

                    needToSubmitChanges = true;

                }

                // Recording every field's current text here means only a field that changed since
                // the last keystroke can trigger a submit next time.
                f.lastValue = f.editText.getText().toString();

            }


            if (needToSubmitChanges) {
                submitChanges();
            }

            RegistrationScreen.Companion.setCreateButtonEnabled(newStatus, buttonApply);

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

    };

    private void submitChanges() {
    }

    /**
     * The context is cast to FragmentActivity, so passing any other Context throws
     * ClassCastException; all views are looked up in that activity's already inflated layout.
     */
    public ContractScreen(Context context) {

        this.context = context;
        this.fa = (FragmentActivity)context;
        screen = fa.findViewById(R.id.contract_screen);

        ImageButton back = fa.findViewById(R.id.button_back_contract);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        buttonApply = fa.findViewById(R.id.button_contract_apply);
        textErrorValidation = fa.findViewById(R.id.contract_error_text);
        // The error line starts empty and hidden and is shown only when a validation or processing
        // call reports a problem.
        textErrorValidation.setText("");
        textErrorValidation.setVisibility(View.GONE);

        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyRegistration();
            }
        });

        tableLayout = fa.findViewById(R.id.list_contract_fields);

        // Apply stays disabled until a row listener finds every required entry filled.
        RegistrationScreen.Companion.setCreateButtonEnabled(false, buttonApply);

    }

    /**
     * Clears the stored phone, hides the keyboard and opens the welcome activity without
     * animation; the current activity is not finished here.
     */
    public void logout() {

        RegistrationScreen.Companion.hideKeyboard(fa);

        UserInfo.INSTANCE.setPhone(null);

        // A second hide using this screen's own window token, guarded because getSystemService may
        // return null.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) { imm.hideSoftInputFromWindow(screen.getWindowToken(), 0); }

        Intent i = new Intent(context, WelcomeActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        context.startActivity(i);

    }

    /**
     * Runs two server calls in sequence with the same JSON: processContract is sent only after
     * validateContract reports Success.
     */
    private void applyRegistration() {

        // Clearing the old message first keeps a stale error from showing beside a new result.
        textErrorValidation.setText("");
        textErrorValidation.setVisibility(View.GONE);

        RegistrationScreen.Companion.hideKeyboard(fa);
        // createFieldsJson gets registrationFields as well, because the row lists hold only
        // indices into it.
        JSONArray  arr = RegistrationScreen.Companion.createFieldsJson(fields, selectionFields, checkBoxFields, registrationFields);

        TaxiApi.validateContract(arr, new ICallbackValidateRegistration() {
            @Override
            public void Success() {
                TaxiApi.processContract(arr, new ICallbackAddRequisite() {
                    @Override
                    public void success() {

                        // Both flags are stored before navigation so the next screen already sees
                        // the agreement as applied.
                        UserInfo.INSTANCE.setFromAuthoregistration(false);

                        UserInfo.INSTANCE.setAgreementApplied(true);

                        // AuthorizeActivity opens the main screen itself; any other host starts
                        // MainActivity and finishes, so Back does not return to this form.
                        if (fa instanceof AuthorizeActivity) {

                            ((AuthorizeActivity) fa).startMainActivity();

                        } else {

                            Intent i = new Intent(getContext(), MainActivity.class);

                            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                            context.startActivity(i);

                            fa.finish();

                        }

                    }

                    @Override
                    public void fail(String error) {

                        // A fail callback carries a message string for display, while error below
                        // carries a Throwable whose localized message is shown instead.
                        textErrorValidation.setVisibility(View.VISIBLE);
                        textErrorValidation.setText(error);

                    }

                    @Override
                    public void error(Throwable error) {

                        textErrorValidation.setVisibility(View.VISIBLE);
                        textErrorValidation.setText(error.getLocalizedMessage());

                    }
                });
            }

            @Override
            public void fail(String error) {
                textErrorValidation.setVisibility(View.VISIBLE);
                textErrorValidation.setText(error);

            }

            @Override
            public void error(Throwable error) {
                textErrorValidation.setVisibility(View.VISIBLE);
                textErrorValidation.setText(error.getLocalizedMessage());
            }
        });

    }

    /**
     * Inflates a single-line plain-text row with the Next IME action and registers it in fields;
     * it returns the EditText so the phone case can change its input type.
     */
    private EditText createTextFieldItem(ApiResponseGetRegistrationFields.Field field, int fieldIdx) {


        LayoutInflater li = LayoutInflater.from(context);

        View fieldLayout = li.inflate(R.layout.requisite_item_edit, tableLayout, false);

        TextView fieldTitle = fieldLayout.findViewById(R.id.requisite_item_edit_title);
        fieldTitle.setText(field.title);
        EditText fieldText = fieldLayout.findViewById(R.id.requisite_item_edit_value);
        fieldText.setMaxLines(1);
        fieldText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fieldText.setInputType(InputType.TYPE_CLASS_TEXT);
        fieldText.addTextChangedListener(editFieldsWatcher);

        if (field.placeholder != null) {
            fieldText.setHint(field.placeholder);
        }

        // The row is added to fields before the text is cleared, so if setText("") runs the
        // attached watcher, this row is already included in its check.
        fields.add(new CreateRequisiteScreen.Field(field.title, fieldLayout, fieldText,fieldIdx));

        fieldText.setText("");

        tableLayout.addView(fieldLayout);

        return fieldText;
    }

    /**
     * Display-only row: it joins none of the lists, so it is never validated and never sent;
     * images in the HTML are loaded through HtmlHttpImageGetter.
     */
    private void createHtmlFieldItem(ApiResponseGetRegistrationFields.Field field) {

        LayoutInflater li = LayoutInflater.from(context);
        View fieldLayout = li.inflate(R.layout.registration_item_html, tableLayout, false);

        HtmlTextView fieldTitle = fieldLayout.findViewById(R.id.registration_item_html_title);


        fieldTitle.setHtml(field.title, new HtmlHttpImageGetter(fieldTitle));

        tableLayout.addView(fieldLayout);

    }

    /**
     * Returns true for an empty list and stops at the first required field whose text is empty.
     */
    private boolean isAllRequiredTextFieldsFilled() {
        boolean newStatus = true;
        for (int s = 0; s < fields.size(); s++) {

            CreateRequisiteScreen.Field f =  fields.get(s);

            if (f.isRequired(registrationFields) && f.editText.length() == 0) {
                newStatus = false;
                break;
            }
        }
        return newStatus;
    }

    /**
     * Same rule for checkboxes: true when there are none, false at the first required box that is
     * unchecked.
     */
    private boolean isAllRequiredCheckboxesFilled() {

        boolean newStatus = true;

        for (int s = 0; s < checkBoxFields.size(); s++) {

            RegistrationScreen.CheckboxField f =  checkBoxFields.get(s);

            if (f.isRequired(registrationFields) && !f.getCheckBox().isChecked()) {
                newStatus = false;
                break;
            }
        }


        return newStatus;
    }

    /**
     * The label is parsed as HTML and given LinkMovementMethod so links inside it can be tapped.
     */
    private void createCheckboxFieldItem(ApiResponseGetRegistrationFields.Field field, int fieldIdx) {

        LayoutInflater li = LayoutInflater.from(context);
        View fieldLayout = li.inflate(R.layout.registration_item_checkbox, tableLayout, false);

        CheckBox fieldTitle = fieldLayout.findViewById(R.id.registration_checkbox);
        fieldTitle.setText(Html.fromHtml(field.title));
        fieldTitle.setMovementMethod(LinkMovementMethod.getInstance());
        fieldTitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                boolean needToSubmitChanges = false;

                // Updates lastValue up to and including the first submit-on-change box whose state
                // differs, then stops; boxes after it keep their old lastValue until a later
                // change.
                for (int i=0; i<checkBoxFields.size(); i++) {

                    RegistrationScreen.CheckboxField f = checkBoxFields.get(i);

                    if (registrationFields.get(f.getFieldIdx()).submitOnChange &&
                            f.getCheckBox().isChecked() != f.getLastValue()) {

                        needToSubmitChanges = true;
                        f.setLastValue(f.getCheckBox().isChecked());

                        break;

                    }

                    f.setLastValue(f.getCheckBox().isChecked());

                }

                if (needToSubmitChanges) {
                    submitChanges();
                }

                // Checks text and checkbox requirements only; select rows count only in
                // getApplyButtonStatus.
                RegistrationScreen.Companion.setCreateButtonEnabled(isAllRequiredTextFieldsFilled() && isAllRequiredCheckboxesFilled(), buttonApply);
            }
        });

        // The listener reads checkBoxFields when it fires, so this entry, added after it was
        // attached, is still covered.
        checkBoxFields.add(new RegistrationScreen.CheckboxField(field.title,fieldLayout, fieldTitle,fieldIdx));

        tableLayout.addView(fieldLayout);

    }

    /**
     * Fills the spinner from field.values and selects the first entry; this local listener tracks
     * lastValue and can trigger a submit but leaves the apply button unchanged.
     */
    private void createSelectFieldItem(ApiResponseGetRegistrationFields.Field field, int fieldIdx) {


        LayoutInflater li = LayoutInflater.from(context);
        View fieldLayout = li.inflate(R.layout.registration_item_select, tableLayout, false);

        TextView fieldTitle = fieldLayout.findViewById(R.id.registration_item_title);
        fieldTitle.setText(field.title);
        Spinner fieldSpinner = fieldLayout.findViewById(R.id.registration_spinner);


        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, field.values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fieldSpinner.setAdapter(adapter);
        fieldSpinner.setSelection(0);

        fieldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                boolean needToSubmitChanges = false;

                for (int j=0; j<selectionFields.size(); j++) {

                    RegistrationScreen.SelectionField f = selectionFields.get(j);

                    // A null selection is compared as ""; e.g. lastValue "" with no selected item
                    // gives no submit.
                    if (registrationFields.get(f.getFieldIdx()).submitOnChange &&
                            f.getLastValue().compareTo(f.getSpinner().getSelectedItem()== null?"":f.getSpinner().getSelectedItem().toString())!=0) {

                        needToSubmitChanges = true;
                        f.setLastValue(f.getSpinner().getSelectedItem().toString());

                        break;

                    }

                    f.setLastValue(f.getSpinner().getSelectedItem()== null?"":f.getSpinner().getSelectedItem().toString());
                }


                if (needToSubmitChanges) {
                    submitChanges();
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        selectionFields.add(new RegistrationScreen.SelectionField(field.title, fieldLayout, fieldSpinner, fieldIdx));

        tableLayout.addView(fieldLayout);

    }

    /**
     * Shows a title, a button and a hidden file-name label; the row joins none of the lists, so it
     * plays no part in validation or the JSON.
     */
    private void createFilePickerField(ApiResponseGetRegistrationFields.Field field, int fieldIdx) {

        LayoutInflater li = LayoutInflater.from(fa);
        View fieldLayout = li.inflate(R.layout.registration_item_file, tableLayout, false);

        TextView fieldTitle = fieldLayout.findViewById(R.id.requisite_item_edit_title);
        fieldTitle.setText(field.title);
        Button fileButton = fieldLayout.findViewById(R.id.button_requisite_create);
        TextView fileName = fieldLayout.findViewById(R.id.requestFileName);
        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        Log.d("myLog", " createFilePickerField ");

        fileName.setText("");
        fileName.setVisibility(View.GONE);

        tableLayout.addView(fieldLayout);
    }



    /**
     * Chooses a row builder by the type string; an unrecognized type adds no row. fieldIdx is the
     * field's position in registrationFields.
     */
    private void createFieldItem(ApiResponseGetRegistrationFields.Field field, int fieldIdx) {
        Log.d("FIELD_C", "type: " + field.type + " title: " + field.title + " isRequired: " + field.required + " visible: " + field.visible);

        // Marks the shared field entry visible before its row is built, which changes the list
        // passed into show().
        field.visible = true;

        switch (field.type) {
            case "phone":
                // Builds an ordinary text row, then switches its keyboard to the phone input type.
                textPhone = createTextFieldItem(field, fieldIdx);
                textPhone.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case "text":
                Log.d("FIELD_TEXT", "ph: " + field.placeholder);
                createTextFieldItem(field, fieldIdx);
                break;
            case "html":
                createHtmlFieldItem(field);
                break;
            case "checkbox":
                createCheckboxFieldItem(field, fieldIdx);
                break;
            case "select":
                createSelectFieldItem(field, fieldIdx);
                break;
            case "date":
                createDateItem(field,fieldIdx);
                break;
            case "file":
                createFilePickerField(field, fieldIdx);
                break;
        }
    }

    /**
     * Taken when the screen is constructed; it gives the picker's starting date when a date field
     * is empty or cannot be parsed.
     */
    Calendar myCalendar = Calendar.getInstance();

    /**
     * Set by a date field's click just before its dialog opens, so the shared listener below
     * writes into the field that opened the picker.
     */
    EditText lastDatePickerText = null;
    /**
     * monthOfYear is zero-based just like Calendar.MONTH, so it is set without adjustment before
     * being formatted with DATE_PICKER_FORMAT.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            Calendar cCal = Calendar.getInstance();

            cCal.set(Calendar.YEAR, year);
            cCal.set(Calendar.MONTH, monthOfYear);
            cCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PICKER_FORMAT, Locale.US);

            // Setting the text also runs editFieldsWatcher, which may mark a submit-on-change
            // field.
            lastDatePickerText.setText(dateFormat.format(cCal.getTime()));

            RegistrationScreen.Companion.setCreateButtonEnabled(isAllRequiredCheckboxesFilled() && isAllRequiredTextFieldsFilled(), buttonApply);

        }

    };

    /**
     * Builds a text row that cannot take focus, so no keyboard appears; a tap opens a date picker
     * instead, and the row counts in fields like a text row.
     */
    private EditText createDateItem(ApiResponseGetRegistrationFields.Field field, int fieldIdx) {
        LayoutInflater li = LayoutInflater.from(context);

        View fieldLayout = li.inflate(R.layout.requisite_item_edit, tableLayout, false);

        TextView fieldTitle = fieldLayout.findViewById(R.id.requisite_item_edit_title);
        fieldTitle.setText(field.title);
        EditText fieldText = fieldLayout.findViewById(R.id.requisite_item_edit_value);
        fieldText.setMaxLines(1);
        fieldText.addTextChangedListener(editFieldsWatcher);
        fieldText.setClickable(true);
        fieldText.setFocusable(false);
        fieldText.setFocusableInTouchMode(false);
        fieldText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                lastDatePickerText = fieldText;
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PICKER_FORMAT, Locale.US);

                try {
                    // Empty or malformed text throws ParseException, which falls back to
                    // myCalendar's date.
                    Date date = dateFormat.parse(fieldText.getText().toString());
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    new DatePickerDialog(context, ContractScreen.this.date, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
                } catch (ParseException e) {
                    new DatePickerDialog(context, ContractScreen.this.date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }

            }
        });

        if (field.placeholder != null) {
            fieldText.setHint(field.placeholder);
        }

        fields.add(new CreateRequisiteScreen.Field(field.title, fieldLayout, fieldText, fieldIdx));

        fieldText.setText("");

        tableLayout.addView(fieldLayout);

        return fieldText;
    }

    /**
     * Assigned in show(); every fieldIdx held by the row lists indexes into this list.
     */
    List<ApiResponseGetRegistrationFields.Field> registrationFields;

    /**
     * The parameter shadows the fields member, so show() is called first to clear the table and
     * create fresh lists before rows are added.
     */
    public void show(String contractTitle,  List<ApiResponseGetRegistrationFields.Field> fields) {
        show();

        this.registrationFields = fields;


        LayoutInflater li = LayoutInflater.from(context);
        View fieldLayout = li.inflate(R.layout.registration_item_html, tableLayout, false);

        HtmlTextView fieldTitle = fieldLayout.findViewById(R.id.registration_item_html_title);
        fieldTitle.setHtml(contractTitle, new HtmlHttpImageGetter(fieldTitle));

        tableLayout.addView(fieldLayout);


        // The loop index becomes fieldIdx, so indices count every field, html ones included, and
        // match positions in registrationFields.
        for (int i=0; i<fields.size(); i++) {

            Log.d("CONTRACT_SCREEN", "OK: " + fields.get(i).title.toString() + " type: " + fields.get(i).type + " vals: ");

            createFieldItem(fields.get(i),i);
        }

        // Uses this.fields explicitly because the parameter of the same name refers to the server
        // list.
        RegistrationScreen.Companion.updateFields(this.fields, selectionFields, checkBoxFields, registrationFields, itemSelectedListener);

    }



    /**
     * Combines three checks: required text not empty, required checkbox checked, and required
     * select offering at least one option. Each loop breaks on its first failure, but later loops
     * still run.
     */
    private boolean getApplyButtonStatus() {

        boolean isRequirementsSet = true;

        for (int i=0; i<fields.size(); i++ ) {
            CreateRequisiteScreen.Field f = fields.get(i);
            if (f.isRequired(registrationFields) && f.editText.length()==0) {
                isRequirementsSet = false;
                break;
            }
        }


        for (int i=0; i<checkBoxFields.size(); i++ ) {
            RegistrationScreen.CheckboxField f = checkBoxFields.get(i);
            if (f.isRequired(registrationFields) && !f.getCheckBox().isChecked()) {
                isRequirementsSet = false;
                break;
            }
        }


        for (int i=0; i<selectionFields.size(); i++ ) {
            RegistrationScreen.SelectionField f = selectionFields.get(i);
            // A select row counts as filled when its adapter has any item; which item is chosen
            // does not matter.
            int count = f.getSpinner().getAdapter() != null ? f.getSpinner().getAdapter().getCount() : 0;

            if (f.isRequired(registrationFields) && count==0) {
                isRequirementsSet = false;
                break;
            }
        }

        return isRequirementsSet;
    }


    /**
     * Handed to RegistrationScreen.updateFields in show(); unlike the per-row spinner listener, it
     * also refreshes the apply button through getApplyButtonStatus.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {


            boolean needToSubmitChanges = false;

            for (int j=0; j<selectionFields.size(); j++) {


                RegistrationScreen.SelectionField f = selectionFields.get(j);

                if (registrationFields.get(f.getFieldIdx()).submitOnChange &&
                        f.getLastValue().compareTo(f.getSpinner().getSelectedItem()== null?"":f.getSpinner().getSelectedItem().toString())!=0) {

                    needToSubmitChanges = true;
                    // The lastValue refresh for the other rows stops at the first submit-on-change
                    // spinner that changed.
                    f.setLastValue(f.getSpinner().getSelectedItem().toString());

                    break;

                }else {
                    f.setLastValue(f.getSpinner().getSelectedItem() == null ? "" : f.getSpinner().getSelectedItem().toString());
                }
            }

            if (needToSubmitChanges) {
                submitChanges();
            }


            RegistrationScreen.Companion.setCreateButtonEnabled(getApplyButtonStatus(), buttonApply);

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // With nothing selected the button is disabled regardless of the other rows.
            RegistrationScreen.Companion.setCreateButtonEnabled(false, buttonApply);
        }
    };



    /**
     * Drops every previous row and replaces all three lists, so entries from an earlier show are
     * no longer checked or sent.
     */
    @Override
    public void show() {
        isVisible = true;
        tableLayout.removeAllViews();

        fields = new ArrayList<>();
        checkBoxFields = new ArrayList<>();
        selectionFields = new ArrayList<>();

        screen.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        isVisible = false;
        screen.setVisibility(View.GONE);
    }

    /**
     * Reports the layout's actual visibility, which can differ from isVisible if the view is
     * changed elsewhere.
     */
    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }



}
