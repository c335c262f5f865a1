package cards.baranka.presentation.screens.registration

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import cards.baranka.R
import cards.baranka.data.bus.ActivityResultEvent
import cards.baranka.data.callbacks.ICallbackRegistrationFields
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields
import cards.baranka.data.server.TaxiApi
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.screens.CreateRequisiteScreen
import cards.baranka.presentation.screens.RegistrationSuccessScreen
import cards.baranka.presentation.screens.Screen
import cards.baranka.utility.compressor.ImageUtil
import java.io.File
import net.cachapa.expandablelayout.ExpandableLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RegistrationScreen(view: View) : Screen() {

    inner class TextWatcherCode(
        private val code: EditText,
        private val nextCode: EditText?,
        private val hintView: TextView,
        private val hintText: String?,
        private val type: AuthorizeActivity.TextWatcherType
    ) : TextWatcher {
        private var newLen = 0

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            newLen = s.length

            var code1 = s.toString()
            code1 = code1.replace(Regex("[^0-9]"), "")
            if (!code1.contentEquals(s) || code1.length > 1) {
                val teste = this
                // Detach this watcher first, so the setText calls below do not re-enter
                // onTextChanged on this box.
                code.removeTextChangedListener(teste)
                code.setText(code1.substring(0, 1))
                hintView.text = hintText
                hintView.setTextColor(
                    ContextCompat.getColor(
                        activityContext,
                        R.color.colorCodeHint
                    )
                )
                if (nextCode != null) {
                    // Digits beyond the first spill into the next box, whose own watcher passes
                    // them on in turn. Pasting "1234" into the first box leaves "1" there, "2" in
                    // the second and "34" moves further on.
                    nextCode.setText(code1.substring(1))
                    nextCode.requestFocus()
                    // Put the caret after the spilled digit, or at 0 if nothing spilled.
                    nextCode.setSelection(if (nextCode.text.isEmpty()) 0 else 1)
                }
                code.addTextChangedListener(teste)
            }
        }

        override fun afterTextChanged(editable: Editable) {
            // Only the last CODE box (no nextCode) sends the code, and only once it holds a digit.
            if (type === AuthorizeActivity.TextWatcherType.CODE && nextCode == null && code.text.isNotEmpty()) {
                setSendCodeButtonEnabled(true)
                sendCode()
            }
            if (type === AuthorizeActivity.TextWatcherType.PIN_CREATE) {
                setCreatePINButtonEnabled(true)
            }
        }
    }

    class FileField(
        var name: String,
        private val viewParent: View,
        var requestFileName: TextView,
        var fieldIdx: Int
    ) {

        var lastValue: Uri? = null

        /**
         * A hidden field is never required, even if the server marks it required.
         */
        fun isRequired(rFields: List<ApiResponseGetRegistrationFields.Field>): Boolean {
            return rFields[fieldIdx].visible && rFields[fieldIdx].required
        }

        fun hideAddBtn() {
            val btn = viewParent.findViewById<View>(R.id.button_requisite_create)
            btn.visibility = View.GONE
        }

        fun show() {
            if (viewParent.visibility != View.VISIBLE) viewParent.visibility = View.VISIBLE
        }

        fun hide() {
            if (viewParent.visibility != View.GONE) viewParent.visibility = View.GONE
        }
    }

    class CheckboxField(
        var name: String,
        private val viewParent: View,
        var checkBox: CheckBox,
        var fieldIdx: Int
    ) {

        var lastValue: Boolean = checkBox.isChecked

        fun isRequired(rFields: List<ApiResponseGetRegistrationFields.Field>): Boolean {
            return rFields[fieldIdx].visible && rFields[fieldIdx].required
        }

        fun show() {
            if (viewParent.visibility != View.VISIBLE) viewParent.visibility = View.VISIBLE
        }

        fun hide() {
            if (viewParent.visibility != View.GONE) viewParent.visibility = View.GONE
        }
    }

    private val activityContext: Context
    protected lateinit var fields: MutableList<CreateRequisiteScreen.Field>
    protected lateinit var fileFields: MutableList<FileField>
    internal var checkBoxFields: MutableList<CheckboxField>? = null
    internal var selectionFields: MutableList<SelectionField>? = null
    private val itemSelectedListener = object : AdapterView.OnItemSelectedListener {
        // Any spinner change re-evaluates visibility for all fields. The listener is passed along
        // so updateFields can use it.
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            updateFields(fields, selectionFields, checkBoxFields, registrationFields, this)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    private lateinit var hostActivity: FragmentActivity
    lateinit var textPhone: EditText

    private lateinit var screen: RelativeLayout
    private var mPhotoFile: File? = null
    private val tableLayout: TableLayout
    private var isCurrentScreenVisible = false


        override fun show() {
            isCurrentScreenVisible = true
            // Очистить предыдущие поля
            tableLayout.removeAllViews()

            // Создание списков
            fields = ArrayList()
            // Lists are rebuilt on every show, matching the cleared table, so indexes from an
            // earlier show never mix with new rows.
            fileFields = ArrayList()
            checkBoxFields = ArrayList()
            selectionFields = ArrayList()

            showLoading()

            TaxiApi.getRegistrationFields(object : ICallbackRegistrationFields {
                override fun Success(
                    _fields: List<ApiResponseGetRegistrationFields.Field>,
                    autoRegistration: Boolean
                ) {
                    hideLoading()
                    registrationFields = _fields
                    driverAutoRegistration = autoRegistration
                    // Rows are built in server order. The index i becomes fieldIdx, which ties
                    // each row back to registrationFields and forms its activity request codes.
                    for (i in 0 until _fields.size) {
                        val sharedPreferences =
                            context?.getSharedPreferences("jumper", Context.MODE_PRIVATE)
                        // The field with id "20" is prefilled with the stored referrer
                        if (_fields[i].id == "20") {
                            // With no stored referrer this is "". If context is null it is null.
                            _fields[i].value =
                                sharedPreferences?.getString("referrer", "")
                        }
                        createFieldItem(_fields[i], i)
                    }
                    // Runs once every row exists, so visibility rules can refer to any field.
                    updateFields(
                        fields,
                        selectionFields,
                        checkBoxFields,
                        registrationFields,
                        itemSelectedListener
                    )
                }

                override fun fail(error: String) {
                    hideLoading()
                }

                override fun error(throwable: Throwable) {
                    hideLoading()
                }
            })

            screen.visibility = View.VISIBLE
            // Registered here and unregistered in hide, so activity results reach this screen only
            // while it is shown.
            EventBus.getDefault().register(this)

        }

        override fun hide() {
            isCurrentScreenVisible = false
            screen.visibility = View.GONE

            EventBus.getDefault().unregister(this)
        }

        override fun isCurrentScreenVisible(): Boolean {
            // Reads the view's visibility, not isCurrentScreenVisible.
            return screen.visibility == View.VISIBLE
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onActivityResultEvent(event: ActivityResultEvent) {
            // Cancelled or failed results are ignored and leave the field unchanged.
            if (event.resultCode != Activity.RESULT_OK) {
                return
            }

            val resultData = event.data

            // A null data intent means a camera capture, which writes to mPhotoFile rather than
            // returning data. Camera and picker codes overlap: 106 is the camera for field 2 and
            // also the picker for field 3. Only the null check tells them apart.
            if (resultData == null) {
                // Camera results use request codes starting at 104
                val fileField = fileFields.find { (event.requestCode - 104) == it.fieldIdx }

                fileField?.let { nnFileFieldInfo ->
                    val photoURI: Uri = FileProvider.getUriForFile(hostActivity, "ya.taksi.rabota.provider", mPhotoFile!!)
                    setupFileView(photoURI, nnFileFieldInfo)
                    registrationViewModel.addNewResultToState(listOf(photoURI))
                }
                return
            }

            // File picker results use request codes starting at 103
            val fileField = fileFields.find { (event.requestCode - 103) == it.fieldIdx }

            fileField?.let { fileFieldInfo ->
                val uris = resultData.data?.let { listOf(it) }
                    ?: resultData.clipData?.let { clipData ->
                        val uriList: MutableList<Uri> = mutableListOf()
                        for (i: Int in 0 until clipData.itemCount) {
                            uriList.add(clipData.getItemAt(i).uri)
                        }
                        uriList.toList()
                    }

                // Only the first file's name is shown, but every picked URI is added to the view
                // model state.
                setupFileView(uris?.first(), fileFieldInfo)
                registrationViewModel.addNewResultToState(uris ?: emptyList())
            }
        }

        private fun setupFileView(nnPhotoULR: Uri?, nnFileFieldInfo: FileField) {
            val fileName: String = ImageUtil.getFileName(nnPhotoULR, hostActivity)
            nnFileFieldInfo.requestFileName.setText(fileName)
            nnFileFieldInfo.requestFileName.visibility = View.VISIBLE
            // Once a file is chosen, the add button of that row is hidden, so it cannot be picked
            // again from the same row.
            nnFileFieldInfo.hideAddBtn()
        }

        private fun createSelectFieldItem(
            field: ApiResponseGetRegistrationFields.Field,
            fieldIdx: Int
        )
        {
            // Create item
            val rowView = LayoutInflater.from(activityContext).inflate(R.layout.registration_item_select, tableLayout, false)

            // Title
            val textTitle = rowView.findViewById<TextView>(R.id.registration_item_title)
            textTitle.text = field.title

            // Spinner
            val spinner = rowView.findViewById<Spinner>(R.id.registration_spinner)
            val spinnerArrayAdapter = ArrayAdapter<String>(
                activityContext,
                android.R.layout.simple_spinner_item,
                field.values
            )
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) // Дизайн выпадающего списка
            spinner.adapter = spinnerArrayAdapter
            // Starts on the first value of the list.
            spinner.setSelection(0)
            spinner.onItemSelectedListener = itemSelectedListener

            // fieldIdx is kept so the spinner maps back to its entry in registrationFields.
            selectionFields!!.add(SelectionField(field.title, rowView, spinner, fieldIdx))

            tableLayout.addView(rowView)
        }

    private fun openFileIntent(
        mimeType: String,
        extraMimeTypes: Array<String>? = null, // Для установки дополнительных типов MIME, например, с помощью EXTRA_MIME_TYPES
        fieldIdx: Int
    ) {
        // Uses the document picker with multiple selection. The result is matched by request code
        // fieldIdx + 103, so field 2 uses 105.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

            // Установка основного типа MIME, например "application/pdf" или "image/*"
            type = mimeType

            // Установка дополнительных типов MIME (если требуется)
            if (extraMimeTypes != null) {
                putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes)
            }
        }

        // Запуск активности выбора файла
        hostActivity.startActivityForResult(
            Intent.createChooser(intent, "Выберите файл"),
            fieldIdx + 103
        )
    }

        private fun createFieldItem(
            field: ApiResponseGetRegistrationFields.Field,
            fieldIdx: Int
        ) {
            // Unknown types produce no row. Their index is still skipped, so fieldIdx values stay
            // aligned with the server list.
            when (field.type) {
                "phone" -> {
                    // Kept in textPhone so the phone entry can be read outside this method. A
                    // later "phone" field replaces the earlier one.
                    textPhone = createTextFieldItem(field, fieldIdx)
                    textPhone.inputType = InputType.TYPE_CLASS_PHONE
                }
                "text" -> createTextFieldItem(field, fieldIdx)
                "select" -> createSelectFieldItem(field, fieldIdx)
                "date" -> createDateItem(field, fieldIdx)
                "file" -> createFilePickerField(field, fieldIdx)
                "checkbox" -> createCheckboxFieldItem(field, fieldIdx)
                "html" -> createHtmlFieldItem(field)
            }

        }
    /**
     * NONE mode does no locking, so these views must be read from one thread only. They resolve on
     * first access, which must come after screen is assigned.
     */
    internal val buttonApply: Button by lazy(LazyThreadSafetyMode.NONE) {
        screen.findViewById(R.id.button_hit)
    }

    private  val buttonTryAgain: Button by lazy(LazyThreadSafetyMode.NONE) {
        screen.findViewById(R.id.button_try_again)
    }

    private val buttonBeginWork: Button by lazy(LazyThreadSafetyMode.NONE) {
        screen.findViewById(R.id.hit_button)
    }

    private val loadingExpandable: ExpandableLayout by lazy(LazyThreadSafetyMode.NONE) {
        screen.findViewById(R.id.loading_expandable)
    }

    val registrationSuccessScreen: RegistrationSuccessScreen by lazy(LazyThreadSafetyMode.NONE) {
        RegistrationSuccessScreen(screen.findViewById(R.id.registration_success_screen_root))
    }

    val registrationViewModel: RegistrationViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // Scoped to hostActivity, so picked files in the state survive this screen being hidden
        // and shown again.
        ViewModelProvider(hostActivity).get(RegistrationViewModel::class.java)
    }
}
