package cards.baranka.presentation.screens.registration

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackRegistrationFields
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields.Field
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.analytics.reportAppEvent
import cards.baranka.framework.analytics.reportAppsFlyerEvent
import cards.baranka.framework.analytics.reportFbEvent
import cards.baranka.framework.arch.showSystemMessage
import cards.baranka.framework.extensions.createImageFile
import cards.baranka.presentation.screens.CreateRequisiteScreen
import cards.baranka.presentation.screens.RegistrationSuccessScreen
import cards.baranka.presentation.screens.Screen
import com.github.florent37.runtimepermission.kotlin.PermissionException
import com.github.florent37.runtimepermission.kotlin.coroutines.experimental.askPermission
import com.google.gson.JsonElement
import java.io.File
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import kotlinx.coroutines.launch
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

class RegistrationScreen : Screen() {

    private val activityContext: Context
    private var ma: FragmentActivity
    private lateinit var screen: RelativeLayout
    private val tableLayout: TableLayout

    internal var driverAutoRegistration = false

    internal lateinit var registrationFields: List<Field>
    /**
     * These lists are dereferenced with !! in the listeners, so they must be created before any
     * field view exists.
     */
    private var checkBoxFields: MutableList<CheckboxField>? = null
    private var selectionFields: MutableList<SelectionField>? = null
    protected lateinit var fileFields: MutableList<FileField>
    private var mPhotoFile: File? = null

    private var isCheckTaxiCheckbox: Boolean = false

    protected lateinit var fields: MutableList<CreateRequisiteScreen.Field>

    private val itemSelectedListener = object :  AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // One listener serves every spinner, so the changed spinner is found by identity.
                // Only a field marked submitOnChange triggers a server round trip, and at most one
                // per selection.
                for (selectionField in selectionFields!!) {
                    if (selectionField.spinner === parent) {
                        if (registrationFields[selectionField.fieldIdx].submitOnChange) {
                            submitChanges()
                            break
                        }
                    }
                }
                // The apply button state is recomputed after every selection, whether or not a
                // submit happened.
                setCreateButtonEnabled(applyButtonStatus, buttonApply)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

    private fun onRegistrationSuccess(response: JsonElement) {
        hideLoading()
        reportAppEvent("RegistrationSuccess")
        reportAppsFlyerEvent("af_contact_sent")
        reportFbEvent("fb_mobile_complete_registration")

        // Auto-registration skips the success screen and goes straight to PIN creation.
        if (driverAutoRegistration) {
            reportAppsFlyerEvent("af_registration_complete")
            reportAppEvent("autoRegistrationSuccess")
            showCreatePinCodeScreen()
        } else {
            // The response must be an object with string members text, url and urlText. If any of
            // them is missing, Gson's get returns null and asString throws.
            registrationSuccessScreen.show("Готово!", response.asJsonObject.get("text").asString, response.asJsonObject.get("url").asString, response.asJsonObject.get("urlText").asString, object : RegistrationSuccessScreen.ICallback {
                override fun click() {
                    showCreatePinCodeScreen()
                }
            })
        }
    }

    private fun submitChanges() {
        val fieldsJSON = createFieldsJson(fields, selectionFields, checkBoxFields, registrationFields)

        showLoading()
        TaxiApi.getRegistrationFields(fieldsJSON, object : ICallbackRegistrationFields {
            // Only a successful response replaces registrationFields and rebuilds the widgets. On
            // fail or error the form stays as it was and only the loading state ends.
            override fun Success(_fields: List<Field>, autoRegistration: Boolean) {
                registrationFields = _fields
                driverAutoRegistration = autoRegistration

                // Each spinner gets the values of the field at its stored fieldIdx in the new
                // list. This assumes the server returns fields in the same positions as before.
                for (selectionField in selectionFields!!) {
                    val adapter = ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_item, _fields[selectionField.fieldIdx].values)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                    selectionField.spinner.adapter = adapter
                    // Clear the listener while resetting the selection so that this programmatic
                    // reset to the first item does not run the submit check below. Reattach it
                    // afterwards so later user picks still submit.
                    selectionField.spinner.onItemSelectedListener = null
                    selectionField.spinner.setSelection(0)
                    selectionField.spinner.onItemSelectedListener = itemSelectedListener
                }

                updateFields(fields, selectionFields, checkBoxFields, registrationFields, itemSelectedListener)
                setCreateButtonEnabled(applyButtonStatus, buttonApply)

                hideLoading()
            }

            override fun fail(error: String) {
                hideLoading()
            }

            override fun error(throwable: Throwable) {
                hideLoading()
            }

        })
    }

    private fun createTextFieldItem(field: Field, fieldIdx: Int): EditText {
        val root = LayoutInflater.from(activityContext).inflate(R.layout.requisite_item_edit, tableLayout, false)
        root.findViewById<TextView>(R.id.requisite_item_edit_title).text = field.title
        val editText = root.findViewById<EditText>(R.id.requisite_item_edit_value)
        editText.maxLines = 1
        editText.imeOptions = EditorInfo.IME_ACTION_NEXT
        editText.inputType = InputType.TYPE_CLASS_TEXT

        editText.addTextChangedListener(editFieldsWatcher)
        editText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    var needSubmit = false
                    // Every field's lastValue is refreshed on each focus loss, but only
                    // submitOnChange fields are compared. One submit covers all of them if any has
                    // changed since the last focus loss.
                    for (field in fields) {
                        if (registrationFields[field.fieldIdx].submitOnChange) {
                            if (field.editText.text.toString().compareTo(field.lastValue) != 0) {
                                needSubmit = true
                            }
                        }
                        field.lastValue = field.editText.text.toString()
                    }
                    if (needSubmit) {
                        submitChanges()
                    }
                }
            }

        }

        if (field.placeholder != null) {
            editText.hint = field.placeholder
        }

        // The Field is registered before setText, because the watcher fires on setText and
        // re-evaluates the apply button.
        fields.add(CreateRequisiteScreen.Field((field.title), root, editText, fieldIdx))

        val psrr = activityContext.resources
                .getString(R.string.verification_id_for_referral_edit_text_field)

        // The referral field is prefilled with the stored referrer
        if (field.id != null && field.id == psrr) {
            val referral = activityContext.getSharedPreferences("jumper", Context.MODE_PRIVATE)
            val ref = referral?.getString("referrer", "")
            if (ref != null)
                editText.setText(ref)
            else
                editText.setText("")
        } else {
            editText.setText("")
        }

        tableLayout.addView(root)

        return editText
    }
    private fun createFilePickerField(field: Field, fieldIdx: Int) {
        val root = LayoutInflater.from(activityContext).inflate(R.layout.registration_item_file, tableLayout, false)
        root.findViewById<TextView>(R.id.requisite_item_edit_title).text = field.title

        val buttonChoose = root.findViewById<Button>(R.id.button_requisite_create)
        val requestFileName = root.findViewById<TextView>(R.id.requestFileName)

        buttonChoose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showPhotoSourceDialog(fieldIdx)
            }
        })

        fileFields.add(FileField(field.title, root, requestFileName, fieldIdx))

        requestFileName.text = ""
        requestFileName.visibility = View.GONE

        tableLayout.addView(root)
    }

    private fun showPhotoSourceDialog(fieldIdx: Int) {
        val options = arrayOf("Загрузить из галереи", "Сделать фото", "Отмена")
        val builder = AlertDialog.Builder(ma)
        builder.setTitle("Загрузить файл")
        builder.setItems(options) { dialog, item ->
            when (item) {
                0 -> openFileIntent("*/*", arrayOf("image/*, application/*", "text/*", "message/*"), fieldIdx)
                1 -> chooseCamera(fieldIdx = fieldIdx)
                2 -> dialog.cancel()
            }
        }
        builder.show()
    }

    private fun chooseCamera(fieldIdx: Int) = scope.launch {
        try {
            // If permission is denied, PermissionException is caught below and the camera is never
            // opened.
            askPermission(
                ma,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

            // createImageFile may return null. In that case the user gets a message and
            // takePhotoFromCamera is not called, so its mPhotoFile!! always sees a file.
            mPhotoFile = createImageFile()
            when (mPhotoFile) {
                null -> {
                    showSystemMessage("Фотография не может быть создана")
                    return@launch
                }
                else -> takePhotoFromCamera(fieldIdx)
            }
        } catch (e: PermissionException) {
        }
    }

    private fun takePhotoFromCamera(fieldIdx: Int) {
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(ma, "ya.taksi.rabota.provider", mPhotoFile!!)

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Request code is the camera base code plus the field index
        ma.startActivityForResult(intent, fieldIdx + 104)
    }

    private fun createDateItem(field: Field, fieldIdx: Int): EditText {
        val root = LayoutInflater.from(activityContext).inflate(R.layout.requisite_item_edit, tableLayout, false)
        root.findViewById<TextView>(R.id.requisite_item_edit_title).text = field.title
        val editText = root.findViewById<EditText>(R.id.requisite_item_edit_value)
        editText.maxLines = 1

        editText.addTextChangedListener(editFieldsWatcher)
        editText.isClickable = true
        // Not focusable, so a tap opens the date picker instead of the keyboard. The text can then
        // only be set through the picker.
        editText.isFocusable = false
        editText.isFocusableInTouchMode = false
        editText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val datePickerDialog = DatePickerDialog(activityContext, object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                        // monthOfYear is zero-based, as GregorianCalendar expects, so picker month
                        // index 8 is formatted as "09".
                        val text = SimpleDateFormat("dd/MM/yyyy").format(GregorianCalendar(year, monthOfYear, dayOfMonth).time)
                        editText.setText(text)
                    }
                }, 2001, 8, 1)
                datePickerDialog.show()
            }
        })
        if (field.placeholder != null) {
            editText.hint = field.placeholder
        }

        fields.add(CreateRequisiteScreen.Field((field.title), root, editText, fieldIdx))

        editText.setText("")

        tableLayout.addView(root)

        return editText
    }

    private fun createHtmlFieldItem(field: Field) {
        val root = LayoutInflater.from(activityContext).inflate(R.layout.registration_item_html, tableLayout, false)
        val title = root.findViewById<HtmlTextView>(R.id.registration_item_html_title)

        // HtmlHttpImageGetter lets images referenced in the HTML title be fetched and shown in
        // this view.
        title.setHtml(field.title, HtmlHttpImageGetter(title))

        tableLayout.addView(root)
    }

    private fun createCheckboxFieldItem(field: Field, fieldIdx: Int) {
        val root = LayoutInflater.from(activityContext).inflate(R.layout.registration_item_checkbox, tableLayout, false)
        val checkbox = root.findViewById<CheckBox>(R.id.registration_checkbox)
        // LinkMovementMethod makes links in the HTML title tappable. Without it they render as
        // plain text.
        checkbox.text = Html.fromHtml(field.title)
        checkbox.movementMethod = LinkMovementMethod.getInstance()
        checkbox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // This scans all checkbox fields, not only the clicked one. The first
                // submitOnChange field whose state differs from lastValue gets its lastValue
                // updated and triggers a single submit. A checkbox without submitOnChange never
                // submits.
                for (checkboxField in checkBoxFields!!) {
                    if (registrationFields[checkboxField.fieldIdx].submitOnChange) {
                        if (checkboxField.checkBox.isChecked != checkboxField.lastValue) {
                            checkboxField.lastValue = checkboxField.checkBox.isChecked
                            // Records the state of the checkbox that fired, not of the field that
                            // matched in the loop.
                            isCheckTaxiCheckbox = checkbox.isChecked
                            submitChanges()
                            break
                        }
                    }
                }
                setCreateButtonEnabled(applyButtonStatus, buttonApply)

            }
        })
        checkBoxFields!!.add(CheckboxField(field.title, root, checkbox, fieldIdx))
        tableLayout.addView(root)
    }

    private val editFieldsWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            setCreateButtonEnabled(applyButtonStatus, buttonApply)
        }
    }
}
