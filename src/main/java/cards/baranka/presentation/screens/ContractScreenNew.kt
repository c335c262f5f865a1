/*
 * Builds and runs a contract form from a list of server field descriptions. show() clears the
 * table, adds the intro html and inflates one row per field by its type, recording each row in a
 * per-kind list together with its index into registrationFields. Text, checkbox and spinner
 * listeners compare current values with each row's lastValue, call submitChanges when a
 * submitOnChange row changed, and recompute applyButtonStatus to switch the apply button. File
 * rows start the document picker or the camera through the activity with request codes offset by
 * the field index. Results come back as ActivityResultEvent on EventBus, are matched to the row by
 * subtracting that offset, and their uris are added to the RegistrationViewModel state; apply
 * serializes all rows and sends them to TaxiApi.validateContract.
 */
package cards.baranka.presentation.screens

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import cards.baranka.R
import cards.baranka.data.bus.ActivityResultEvent
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields.Field
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.arch.showSystemMessage
import cards.baranka.framework.extensions.createImageFile
import cards.baranka.presentation.activities.WelcomeActivity
import cards.baranka.presentation.screens.registration.RegistrationScreen
import cards.baranka.presentation.screens.registration.RegistrationScreen.CheckboxField
import cards.baranka.presentation.screens.registration.RegistrationScreen.FileField
import cards.baranka.presentation.screens.registration.RegistrationScreen.SelectionField
import cards.baranka.presentation.screens.registration.RegistrationViewModel
import cards.baranka.utility.compressor.ImageUtil

import com.github.florent37.runtimepermission.kotlin.PermissionException
import com.github.florent37.runtimepermission.kotlin.coroutines.experimental.askPermission

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

/**
 * activityContext must be a FragmentActivity, because fa casts it, and every view is looked up in
 * that activity, so one instance serves one activity.
 */
class ContractScreenNew(internal val activityContext: Context) : Screen() {

    /**
     * show() and hide() set this flag, but isCurrentScreenVisible() does not read it; it answers
     * from the view's visibility instead.
     */
    private var isCurrentScreenVisible: Boolean = false

    /**
     * One entry per file row. requestFileName stays empty until a pick or photo result fills it,
     * and applyButtonStatus checks exactly that for required rows.
     */
    protected lateinit var fileFields: MutableList<FileField>
    /**
     * Target of the pending camera capture, created in chooseCamera and read again when the result
     * arrives; a new capture replaces it, so only the most recent one can be resolved.
     */
    private var mPhotoFile: File? = null
    /**
     * Date row that the next picker result is written into; DateItemClickListener sets it just
     * before opening the dialog.
     */
    internal var lastDatePickerText: EditText? = null
    /**
     * Holds text, phone and date rows. Each fieldIdx indexes registrationFields, so these lists
     * must stay in step with the list passed to show().
     */
    lateinit var fields: MutableList<CreateRequisiteScreen.Field>
    lateinit var checkBoxFields: MutableList<CheckboxField>
    lateinit var selectionFields: MutableList<SelectionField>
    /**
     * Server descriptions of the current form, replaced in show(); the listeners read
     * submitOnChange from here by fieldIdx.
     */
    lateinit var registrationFields: List<Field>
    lateinit var buttonApply: Button
    lateinit var textErrorValidation: TextView
    private val tableLayout: TableLayout
    private val editFieldsWatcher: TextWatcher
    private val date: DatePickerDialog.OnDateSetListener
    private val itemSelectedListener: AdapterView.OnItemSelectedListener
    lateinit var textPhone: EditText

    private val screen: RelativeLayout
    /**
     * The cast throws ClassCastException at construction if activityContext is not a
     * FragmentActivity.
     */
    val fa = activityContext as FragmentActivity
    /**
     * Resolved lazily through Koin as a ViewModel scoped to the host activity; picked uris are
     * collected in its state.
     */
    val registrationViewModel: RegistrationViewModel by fa.viewModelByClass(RegistrationViewModel::class)

    init {
        // Results from startActivityForResult on the activity reach this screen only as
        // ActivityResultEvent on the main thread, so registration must happen before any picker
        // opens. It lasts until the activity is destroyed, so a discarded screen is neither kept
        // alive by the bus nor handed later results.
        EventBus.getDefault().register(this)
        fa.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = EventBus.getDefault().unregister(this@ContractScreenNew)
        })
        // All views come from the activity's layout, so the activity must already have its content
        // set with these ids.
        screen = fa.findViewById(R.id.contract_screen)
        // The back button leaves the form through logout(), not through the back stack.
        fa.findViewById<ImageButton>(R.id.button_back_contract).setOnClickListener { logout() }

        fileFields = mutableListOf()
        fields = mutableListOf<CreateRequisiteScreen.Field>()
        checkBoxFields = mutableListOf()
        selectionFields = mutableListOf()
        // Starts empty so that the listeners and applyButtonStatus can run before show() supplies
        // the real list.
        registrationFields = mutableListOf()

        buttonApply = fa.findViewById(R.id.button_contract_apply)
        textErrorValidation = fa.findViewById(R.id.contract_error_text)
        // Error text starts hidden; applyRegistrationNew resets it the same way before each
        // attempt.
        textErrorValidation.setText("")
        textErrorValidation.visibility = GONE
        buttonApply.setOnClickListener(View.OnClickListener { onClick: View -> applyRegistrationNew() })
        tableLayout = fa.findViewById(R.id.list_contract_fields)
        // With every list still empty, each check in applyButtonStatus passes, so this call passes
        // true.
        RegistrationScreen.setCreateButtonEnabled(applyButtonStatus, buttonApply)
        // One watcher is shared by all text and date rows; on any change it rescans every row, not
        // only the edited one.
        editFieldsWatcher = object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                isAllRequiredCheckboxesFilled()
                var needSync = false
                if (fields.size > 0) for (i in 0 until fields.size) {
                    val f: CreateRequisiteScreen.Field = fields[i]
                    if (f.isRequired(registrationFields)) {
                        if (f.editText.length() == 0) {
                        }
                    }
                    // For submitOnChange rows, a change since the last pass sets needSync; for
                    // example lastValue "ab" and text "abc" compare non-zero, so needSync becomes
                    // true.
                    if (registrationFields[f.fieldIdx].submitOnChange) {
                        val compare =
                            f.editText.text.toString().compareTo(f.lastValue)
                        if (compare != 0) {
                            needSync = true
                        }
                    }
                    // lastValue is refreshed for every row on each pass, so the next keystroke is
                    // compared with this one.
                    f.lastValue = f.editText.text.toString()
                }
                if (needSync) {
                    submitChanges()
                }
                // Runs after every edit, so the button follows required rows as they are filled or
                // cleared.
                RegistrationScreen.setCreateButtonEnabled(applyButtonStatus, buttonApply)
            }

            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        }
        // Receives the date chosen in the dialog opened by DateItemClickListener.
        date = DatePickerDialog.OnDateSetListener { view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int ->
            val c = Calendar.getInstance()
            c.set(Calendar.YEAR, year)
            // DatePicker months are zero-based like Calendar.MONTH, so monthOfYear passes through
            // unchanged; day 5 with monthOfYear 2 formats as 05.03 followed by the year.
            c.set(Calendar.MONTH, monthOfYear)
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val dateFormat =
                SimpleDateFormat(DATE_PICKER_FORMAT, Locale.US)
            // setText fires editFieldsWatcher on the date row, which runs the same sync and button
            // logic as typing does.
            lastDatePickerText?.setText(dateFormat.format(c.time))
            RegistrationScreen.setCreateButtonEnabled(applyButtonStatus, buttonApply)
        }
        // Handed to RegistrationScreen.updateFields at the end of show(); it is a separate object
        // from the listener each select row gets in createSelectFieldItem.
        itemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long
            ) {
                var haveDiff = false
                // Walks the rows in order and stops at the first submitOnChange row whose value
                // differs; rows after it keep their old lastValue until a later event.
                for (i in 0 until selectionFields.size) {
                    val field: SelectionField = selectionFields.get(i)
                    if (registrationFields[field.fieldIdx].submitOnChange) {
                        val compare = field.lastValue!!
                            .compareTo(if (field.spinner.selectedItem == null) "" else field.spinner.selectedItem.toString())
                        if (compare != 0) {
                            field.lastValue = field.spinner.selectedItem.toString()
                            haveDiff = true
                            break
                        }
                    }
                    // A null selection is stored as an empty string, so the next comparison has a
                    // value to compare with.
                    field.lastValue =
                        if (field.spinner.selectedItem == null) "" else field.spinner.selectedItem.toString()
                }
                if (haveDiff) {
                    submitChanges()
                }
                RegistrationScreen.setCreateButtonEnabled(applyButtonStatus, buttonApply)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // With nothing selected, the button is forced off without consulting
                // applyButtonStatus.
                RegistrationScreen.setCreateButtonEnabled(false, buttonApply)
            }
        }
    }


    /**
     * Clears the stored phone and hides the keyboard twice, once through
     * RegistrationScreen.hideKeyboard and once directly on the screen's window token. It then
     * opens WelcomeActivity without a transition animation.
     */
    fun logout() {
        RegistrationScreen.hideKeyboard(fa)
        UserInfo.phone = null
        val imm = activityContext.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
        imm?.hideSoftInputFromWindow(screen.windowToken, 0)
        val intent = Intent(activityContext, WelcomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        activityContext.startActivity(intent)
    }

    /**
     * Clears any earlier error, then builds both an object form and an array form of the same
     * rows. The object goes to validateContract, and the array travels in the callback together
     * with this screen.
     */
    private fun applyRegistrationNew() {
        textErrorValidation.setText("")
        textErrorValidation.visibility = GONE
        RegistrationScreen.hideKeyboard(fa)

        val fieldsJson = RegistrationScreen.createFieldsJson(fields, selectionFields, checkBoxFields, registrationFields)
        val fieldsJsonArray = RegistrationScreen.createFieldsJsonArray(fields, selectionFields, checkBoxFields, registrationFields)
        TaxiApi.validateContract(fieldsJson, ContractScreenNewApplyRegistrationCallback(this, fieldsJsonArray))
    }

    /**
     * Inflates a titled single-line text row, hooks it to editFieldsWatcher, records it in fields
     * and returns the EditText so the phone case can change its input type.
     */
    private fun createTextFieldItem(field: Field, fieldIdx: Int): EditText {
        val inflater = LayoutInflater.from(activityContext)
        val view = inflater.inflate(R.layout.requisite_item_edit, tableLayout, false)
        val textView = view.findViewById<TextView>(R.id.requisite_item_edit_title)
        textView.text = field.title
        val editText: EditText = view.findViewById(R.id.requisite_item_edit_value)
        editText.maxLines = 1
        editText.imeOptions = EditorInfo.IME_ACTION_NEXT
        editText.inputType = InputType.TYPE_CLASS_TEXT
        editText.addTextChangedListener(editFieldsWatcher)
        if (field.placeholder != null) {
            editText.hint = field.placeholder
        }

        // The row is recorded before the setText below, so the watcher call that setText triggers
        // already includes it.
        fields.add(CreateRequisiteScreen.Field(field.title, view, editText, fieldIdx))
        editText.setText("")
        tableLayout.addView(view)
        return editText
    }

    /**
     * Adds a display-only html row. It is kept in no list, so it takes no part in validation or
     * submission.
     */
    private fun createHtmlFieldItem(field: Field) {
        val inflater = LayoutInflater.from(activityContext)
        val view = inflater.inflate(R.layout.registration_item_html, tableLayout, false)
        val htmlText = view.findViewById<HtmlTextView>(R.id.registration_item_html_title)
        htmlText.setHtml(field.title, HtmlHttpImageGetter(htmlText))
        tableLayout.addView(view)
    }

    /**
     * Recomputed on every read. It is true only when every required text or date row is non-empty,
     * every required checkbox is ticked, no required select has zero options and every required
     * file row shows a name. A required select with an empty values array therefore keeps apply
     * disabled.
     */
    private val applyButtonStatus: Boolean
        get() {
            val allTextFilled = isAllRequiredTextFieldsFilled()
            val allCheckboxFilled = isAllRequiredCheckboxesFilled()
            var anySelectionEmpty = false
            for (i in selectionFields.indices) {
                val selField: SelectionField = selectionFields[i]
                var numOptions = 0
                // A spinner without an adapter counts as having zero options.
                if (selField.spinner.adapter != null) {
                    numOptions = selField.spinner.adapter.count
                }

                if (selField.isRequired(registrationFields) && numOptions == 0) {
                    anySelectionEmpty = true
                    break
                }
            }
            var anyFileEmpty = false
            for (i in fileFields.indices) {
                val fileField = fileFields[i]
                // Only setupFileView sets requestFileName, so empty text means no file or photo
                // has come back yet for that row.
                if (fileField.isRequired(registrationFields) && fileField.requestFileName.length() == 0) {
                    anyFileEmpty = true
                    break
                }
            }
            return allTextFilled && allCheckboxFilled && !anySelectionEmpty && !anyFileEmpty
        }

    /**
     * Date rows live in fields too, so an unpicked required date also fails this check. The scan
     * stops at the first required row with empty text, and rows that are not required are never
     * checked.
     */
    private fun isAllRequiredTextFieldsFilled(): Boolean {
        var isAllFilled = true
        for (i in fields.indices) {
            val f: CreateRequisiteScreen.Field = fields[i]
            if (f.isRequired(registrationFields)) {
                if (f.editText.length() == 0) {
                    isAllFilled = false
                    break
                }
            }
        }
        return isAllFilled
    }

    /**
     * A required checkbox must be ticked; unticked optional boxes are ignored, and the scan stops
     * at the first failure.
     */
    private fun isAllRequiredCheckboxesFilled(): Boolean {
        var isAllChecked = true
        for (i in checkBoxFields.indices) {
            val cbField: CheckboxField = checkBoxFields[i]
            if (cbField.isRequired(registrationFields)) {
                if (!cbField.checkBox.isChecked) {
                    isAllChecked = false
                    break
                }
            }
        }
        return isAllChecked
    }

    /**
     * The title is rendered as html with LinkMovementMethod, so links inside it can be tapped.
     */
    private fun createCheckboxFieldItem(field: Field, fieldIdx: Int) {
        val inflater: LayoutInflater = LayoutInflater.from(activityContext)
        val view: View = inflater.inflate(R.layout.registration_item_checkbox, tableLayout, false)
        val checkBox: CheckBox = view.findViewById(R.id.registration_checkbox)

        checkBox.setText(Html.fromHtml(field.title))
        checkBox.setMovementMethod(LinkMovementMethod.getInstance())
        // Rescans all checkboxes like the other listeners do, stopping at the first submitOnChange
        // box whose state differs from its lastValue.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            var haveDiff = false
            for (i in 0 until checkBoxFields.size) {
                val field: CheckboxField = checkBoxFields[i]
                if (registrationFields[field.fieldIdx].submitOnChange) {
                    if (field.checkBox.isChecked != field.lastValue) {
                        field.lastValue = field.checkBox.isChecked
                        haveDiff = true
                        break
                    }
                }
                field.lastValue = field.checkBox.isChecked
            }
            if (haveDiff) {
                submitChanges()
            }
            RegistrationScreen.setCreateButtonEnabled(applyButtonStatus, buttonApply)
        }
        checkBoxFields.add(CheckboxField(field.title, view, checkBox, fieldIdx))
        tableLayout.addView(view)
    }

    /**
     * Spinner options come straight from field.values, and the first option is preselected.
     */
    private fun createSelectFieldItem(field: Field, fieldIdx: Int) {
        val inflater: LayoutInflater = LayoutInflater.from(activityContext)
        val view: View = inflater.inflate(R.layout.registration_item_select, tableLayout, false)
        val textView: TextView = view.findViewById(R.id.registration_item_title)
        textView.text = field.title
        val spinner: Spinner = view.findViewById(R.id.registration_spinner)
        val items: Array<String> = field.values
        val adapter = ArrayAdapter(activityContext, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.setSelection(0)
        // Until a row's lastValue has been set it is null, which compares as 1, so the first
        // selection on a submitOnChange row counts as a change.
        spinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    var haveDiff = false
                    for (i in 0 until selectionFields.size) {
                        val field: SelectionField = selectionFields[i]
                        if (registrationFields[field.fieldIdx].submitOnChange) {
                            val compare =
                                if (field.lastValue != null) field.lastValue!!
                                    .compareTo(if (field.spinner.selectedItem == null) "" else field.spinner.selectedItem.toString()) else 1
                            if (compare != 0) {
                                field.lastValue = field.spinner.selectedItem.toString()
                                haveDiff = true
                                break
                            }
                        }
                        field.lastValue =
                            if (field.spinner.selectedItem == null) "" else field.spinner.selectedItem.toString()
                    }
                    if (haveDiff) {
                        submitChanges()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        selectionFields.add(SelectionField(field.title, view, spinner, fieldIdx))
        tableLayout.addView(view)
    }

    /**
     * Dispatches on the server's type string. A type not listed here adds no row and no list
     * entry, but its index is still used up, so later rows keep indexes that match
     * registrationFields.
     */
    private fun createFieldItem(field: Field, fieldIdx: Int) {
        Log.d(
            "FIELD_C",
            "type: " + field.type + " title: " + field.title + " isRequired: " + field.required + " visible: " + field.visible
        )
        // visible is set to true on the shared Field object before the row is built.
        field.visible = true
        when (field.type) {
            "text" -> {
                Log.d("FIELD_TEXT", "ph: " + field.placeholder)
                createTextFieldItem(field, fieldIdx)
            }
            "select" -> createSelectFieldItem(field, fieldIdx)
            "file" -> createFilePickerField(field, fieldIdx)
            "html" -> createHtmlFieldItem(field)
            "date" -> createDateItem(field, fieldIdx)
            "phone" -> {
                // textPhone is assigned only when the form contains a phone field; the row is
                // otherwise a normal text row with a phone input type.
                textPhone = createTextFieldItem(field, fieldIdx)
                textPhone.inputType = InputType.TYPE_CLASS_PHONE
            }
            "checkbox" -> createCheckboxFieldItem(field, fieldIdx)
        }
    }

    /**
     * Builds a file row whose button opens the source dialog for this fieldIdx; the name label
     * stays hidden and empty until a result arrives.
     */
    private fun createFilePickerField(field: Field, fieldIdx: Int) {
        val inflater: LayoutInflater = LayoutInflater.from(activityContext)
        val mainView: View = inflater.inflate(R.layout.registration_item_file, tableLayout, false)
        val title: TextView = mainView.findViewById(R.id.requisite_item_edit_title)
        title.text = field.title
        val mainButton: Button = mainView.findViewById(R.id.button_requisite_create)
        val requestFileName: TextView = mainView.findViewById(R.id.requestFileName)
        mainButton.setOnClickListener { v: View? -> showPhotoSourceDialog(fieldIdx) }
        fileFields.add(FileField(field.title, mainView, requestFileName, fieldIdx))
        requestFileName.text = ""
        requestFileName.visibility = GONE
        tableLayout.addView(mainView)
    }

    /**
     * Item positions map to actions: 0 opens the document picker, 1 starts the camera flow and 2
     * cancels.
     */
    private fun showPhotoSourceDialog(fieldIdx: Int) {
        val pickOptions = arrayOf("Загрузить из галереи", "Сделать фото", "Отмена")
        val builder: AlertDialog.Builder = AlertDialog.Builder(fa)
        builder.setTitle("Загрузить файл")
        builder.setItems(pickOptions, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                when (which) {
                    0 -> openFileIntent(
                        "*/*",
                        arrayOf("image/*", "application/*", "text/*", "message/*"), fieldIdx
                    )
                    1 -> chooseCamera(fieldIdx)
                    2 -> dialog.cancel()
                }
            }
        })
        builder.show()
    }

    /**
     * EXTRA_ALLOW_MULTIPLE lets the result carry several uris in clipData. The request code adds
     * fieldIdx to REQUEST_FILE_CODE, so row 3 sends REQUEST_FILE_CODE + 3, which
     * onActivityResultEvent subtracts back to 3.
     */
    private fun openFileIntent(mimeType: String, mimeTypes: Array<String>?=null, fieldIdx:Int) {
        val photoPickerIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
        photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        photoPickerIntent.type = mimeType
        if (mimeTypes != null) {
            photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        }
        fa.startActivityForResult(
            Intent.createChooser(photoPickerIntent, "Выберите файл"),
            RegistrationScreen.REQUEST_FILE_CODE + fieldIdx
        )
    }

    /**
     * Runs in scope: askPermission suspends until the user answers and throws PermissionException
     * on refusal, which leaves isAllowed false and skips the capture.
     */
    private fun chooseCamera(fieldIdx: Int) = scope.launch {
        var isAllowed = true
        try {
            fa.askPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        } catch (e: PermissionException) {
            isAllowed = false
        }
        if (isAllowed) {
            try {
                // The file goes into mPhotoFile first, because the camera result handler rebuilds
                // its uri from that field.
                mPhotoFile = createImageFile()
                if (mPhotoFile != null) {
                    takePhotoFromCamera(fieldIdx)
                } else {
                    showSystemMessage("Фотография не может быть создана")
                }
            } catch (e: PermissionException) {
            }
        }
    }

    private fun takePhotoFromCamera(fieldIdx: Int) {
        // The photo file is exposed through FileProvider under this authority, and the camera app
        // writes its output to that uri.
        val photoURI: Uri = FileProvider.getUriForFile(fa, "ya.taksi.rabota.provider", mPhotoFile!!)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        // This request code pairs with the "- REQUEST_CAMERA_CODE" lookup in onActivityResultEvent.
        fa.startActivityForResult(intent, RegistrationScreen.REQUEST_CAMERA_CODE + fieldIdx)
    }


    /**
     * Called on the main thread for every result the activity posts. Rows are found by subtracting
     * the request-code offset, so a result whose code maps to no file row changes nothing apart
     * from the button refresh at the end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onActivityResultEvent(event: ActivityResultEvent) {
        // A cancelled or failed result leaves every row as it was.
        if (event.resultCode == Activity.RESULT_OK) {
            // A result without a picked uri is taken as a camera result, because the capture intent
            // writes to the EXTRA_OUTPUT uri and the photo file is read back from mPhotoFile; a
            // camera app may return a null intent or one without data. A result carrying data or
            // clipData is a file pick.
            if (event.data?.data == null && event.data?.clipData == null) {
                //Camera
                fileFields.find { f -> f.fieldIdx == event.requestCode - RegistrationScreen.REQUEST_CAMERA_CODE }?.let {
                    // The uri is rebuilt from mPhotoFile, so it always refers to the most recent
                    // capture.
                    val photoURI = FileProvider.getUriForFile(
                        fa,
                        "ya.taksi.rabota.provider",
                        mPhotoFile!!
                    )
                    setupFileView(photoURI, it)
                    registrationViewModel.addNewResultToState(listOf(photoURI))
                }
            } else {
                //File
                fileFields.find { f -> f.fieldIdx == event.requestCode - RegistrationScreen.REQUEST_FILE_CODE }?.let { field ->
                    val photoURIList = event.data?.data?.let { listOf(it) } ?: event.data?.clipData?.run {
                        (0 until itemCount).map {
                            // A single data uri takes precedence; otherwise every clipData item is
                            // collected, so three picked files give three uris.
                            getItemAt(it).uri
                        }
                    }
                    // The row shows only the first uri's name, while all of the uris go to the
                    // view model state.
                    val photoURI = photoURIList?.first()
                    setupFileView(photoURI, field)
                    registrationViewModel.addNewResultToState(photoURIList ?: listOf())
                }
            }
        }
        // Runs for cancelled results too, so the button always reflects the latest row state.
        RegistrationScreen.setCreateButtonEnabled(applyButtonStatus, buttonApply)
    }

    /**
     * Shows the name ImageUtil.getFileName gives for the uri and calls hideAddBtn on the row;
     * filling requestFileName is what satisfies the file check in applyButtonStatus.
     */
    private fun setupFileView(photoURI: Uri?, field: FileField) {
        field.requestFileName.text = ImageUtil.getFileName(photoURI, fa)
        field.requestFileName.visibility = VISIBLE
        field.hideAddBtn()
    }

    /**
     * Initialized after the init block, which is fine because it is only read when a date row is
     * tapped, after construction has finished.
     */
    private val myCalendar = Calendar.getInstance()
    /**
     * Pattern for dates written by the picker: two-digit day, two-digit month and four-digit year,
     * separated by dots.
     */
    internal val DATE_PICKER_FORMAT = "dd.MM.yyyy"
    private fun createDateItem(field: Field, fieldIdx: Int): EditText {
        val inflater: LayoutInflater = LayoutInflater.from(activityContext)
        val view: View = inflater.inflate(R.layout.requisite_item_edit, tableLayout, false)
        val textView: TextView = view.findViewById(R.id.requisite_item_edit_title)
        textView.text = field.title
        val editText: EditText = view.findViewById(R.id.requisite_item_edit_value)
        editText.maxLines = 1
        editText.addTextChangedListener(editFieldsWatcher)

        editText.isClickable = true
        // The row is not focusable, so a tap opens the picker instead of the keyboard and a date
        // can only be entered through the dialog.
        editText.isFocusable = false
        editText.isFocusableInTouchMode = false

        // Each date row gets its own listener holding its EditText, so the picker result goes to
        // the row that was tapped.
        editText.setOnClickListener(DateItemClickListener(this, editText))


        if (field.placeholder != null) {
            editText.hint = field.placeholder
        }

        // Date rows share the fields list with text rows, so the required-text check and the lists
        // handed to RegistrationScreen include them.
        fields.add(CreateRequisiteScreen.Field(field.title, view, editText, fieldIdx))
        editText.setText("")
        tableLayout.addView(view)
        return editText
    }


    /**
     * The base show() clears tableLayout first, and the entries of a form shown before go with its
     * views; then the intro html is added, then the fields in server order with their list index
     * as fieldIdx.
     */
    fun show(introText: String, _fields: List<Field>) {
        show()
        // Old entries are dropped here, together with the previous uris in the view model state,
        // so no row or uri from a form shown earlier remains.
        fields.clear()
        selectionFields.clear()
        checkBoxFields.clear()
        fileFields.clear()
        registrationViewModel.state.uris.clear()
        // Set before any row is built, because createFieldItem and the listeners index it by
        // fieldIdx.
        registrationFields =  _fields
        val inflater = LayoutInflater.from(activityContext)
        val view = inflater.inflate(R.layout.registration_item_html, tableLayout, false)
        val htmlText = view.findViewById<HtmlTextView>(R.id.registration_item_html_title)
        htmlText.setHtml(introText, HtmlHttpImageGetter(htmlText))
        tableLayout.addView(view)
        // i is the server-order index and becomes the row's fieldIdx.
        for (i in 0 until registrationFields.size) {
            Log.d(
                "CONTRACT_SCREEN",
                "OK: " + registrationFields[i].title.toString() + " type: " + registrationFields[i].type + " vals: "
            )
            createFieldItem(registrationFields[i], i)
        }
        // Runs only after every row exists, receiving all four lists and itemSelectedListener.
        RegistrationScreen.updateFields(
            fields,
            selectionFields,
            checkBoxFields,
            registrationFields,
            itemSelectedListener
        )
    }


    // Opens a date picker for the tapped date field and remembers which field receives the result
    private class DateItemClickListener(screen: ContractScreenNew, et: EditText) :
        View.OnClickListener {
        val editText = et
        val screen = screen
        override fun onClick(v: View?) {
            // Recorded before the dialog opens, so the shared date listener knows which row to
            // fill.
            screen.lastDatePickerText = editText
            // myCalendar is fixed at construction, so the dialog opens on that day rather than on
            // the row's current value.
            val day = screen.myCalendar.get(Calendar.DAY_OF_MONTH)
            val month = screen.myCalendar.get(Calendar.MONTH)
            val year = screen.myCalendar.get(Calendar.YEAR)
            val datePicker = DatePickerDialog(
                screen.activityContext, screen.date, year,
                month, day
            )
            // setMaxDate caps the choice at one second before now, which rules out future days.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                datePicker.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000)
            }
            datePicker.show()
        }

    }

    /**
     * Clears the table every time, so show(introText, fields) rebuilds the form from scratch and a
     * plain show() leaves an empty form.
     */
    override fun show() {
        isCurrentScreenVisible = true
        tableLayout.removeAllViews()
        screen.visibility = VISIBLE
    }

    /**
     * Only hides the view; the rows and lists stay until the next show().
     */
    override fun hide() {
        isCurrentScreenVisible = false
        screen.visibility = GONE
    }

    /**
     * Answers from the view's visibility, not from the isCurrentScreenVisible field.
     */
    override fun isCurrentScreenVisible() = screen.visibility == VISIBLE

    private fun submitChanges() {
    }


}
