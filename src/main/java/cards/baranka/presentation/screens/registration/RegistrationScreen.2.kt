package cards.baranka.presentation.screens.registration

import android.animation.ValueAnimator
import android.app.DatePickerDialog
import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cards.baranka.R
import cards.baranka.framework.analytics.reportAppEvent
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.custom_views.CodeEditText
import cards.baranka.presentation.screens.Screen
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import net.cachapa.expandablelayout.ExpandableLayout
import org.koin.android.viewmodel.ext.android.viewModel

class RegistrationScreen(internal val activityContext: Context) : Screen() {

    /**
     * Throws ClassCastException unless the screen is built with a FragmentActivity, which the
     * activity-scoped view model below needs.
     */
    internal var ma: FragmentActivity = activityContext as FragmentActivity

    private val registrationViewModel: RegistrationViewModel by ma.viewModel()

    private lateinit var screen: RelativeLayout
    private var failedCodeSendAttempts = 0
    private var sendCodeButton15SecondsPassed: Boolean = false
    private var codeSendInProgress: Boolean = false

    /** Listener for date picking in calendar.  */
    private var date: DatePickerDialog.OnDateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
        val c = Calendar.getInstance()
        c.set(Calendar.YEAR, year)
        c.set(Calendar.MONTH, month)
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        // Locale.US keeps the digits ASCII on any device locale. Month arrives zero-based, so day
        // 5 with month 2 prints as 05.03.
        val format = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        // lastDatePickerText must be assigned before the dialog opens, otherwise this throws.
        lastDatePickerText!!.setText(format.format(c.time))
        setCreateButtonEnabled(applyButtonStatus, buttonApply)
    }

    private var isCheckTaxiCheckbox: Boolean = false

    internal var selectionFields: MutableList<SelectionField>? = null
    internal var checkBoxFields: MutableList<CheckboxField>? = null
    internal var lastDatePickerText: EditText? = null  // Поле, для которого был нажать выбор даты/времени

    //
    // Вьюхи
    //

    private var createPinCodeScreen: RelativeLayout? = null
    internal var inputCodeScreen: RelativeLayout? = null
    private var sendCodeProgress: ProgressBar? = null
    private var buttonCodeResend: Button? = null

    private var myCalendar = Calendar.getInstance()

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the screen must
     * be created on the main thread.
     */
    internal val handler: Handler = Handler()

    // Main buttons
    internal val buttonApply: Button by lazy {
        ma.findViewById<android.widget.Button>(R.id.button_registration_apply)
    }
    private val buttonTryAgain: Button by lazy {
        ma.findViewById<android.widget.Button>(R.id.button_registration_try_again)
    }
    private val buttonBeginWork: Button by lazy {
        ma.findViewById<android.widget.Button>(R.id.button_registration_begin_work)
    }

    // Table for generated fields
    private val tableLayout: TableLayout

    // Text error box
    internal val textErrorValidation: TextView

    // Loading view
    private val loadingExpandable: ExpandableLayout by lazy {
        ma.findViewById<ExpandableLayout>(R.id.expandable_loading_panel)
    }

    // Success screen
    val registrationSuccessScreen by lazy(LazyThreadSafetyMode.NONE) { cards.baranka.presentation.screens.RegistrationSuccessScreen(ma) }

    private val loadingAlphaAnim = ValueAnimator.AnimatorUpdateListener {
        loadingExpandable.alpha = it.animatedValue as Float
    }

    private val createPinCodeScreenAlphaAnim = ValueAnimator.AnimatorUpdateListener {
        createPinCodeScreen!!.alpha = it.animatedValue as Float
    }

    /**
     * Consumes the touch so tapping any PIN slot moves focus to the last slot instead of the
     * tapped one.
     */
    private val createPinCodeTouchListener = View.OnTouchListener { view, event ->
        createPinfocusLastCodeSlot()
        true
    }
    private val editTextsPinCodeCreate = arrayOfNulls<CodeEditText>(4)
    /**
     * Returning true swallows every keyboard action on the PIN fields.
     */
    private val createPinCodeActionListener = TextView.OnEditorActionListener { _, _, _ -> true }

    internal val editTextsCode = arrayOfNulls<CodeEditText>(4)

    private val editTextCodeTouchListener = View.OnTouchListener { view, event ->
        focusLastCodeSlot()
        true
    }

    private val textCodeActionListener = TextView.OnEditorActionListener { view, actionId, event ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendCode()
        }

        // Non-DONE actions are consumed too, so the keyboard takes no default action here.
        true
    }

    /**
     * Only the top padding is animated; the other sides keep their current values.
     */
    private val sendCodeProgressPaddingAnim = ValueAnimator.AnimatorUpdateListener {
        sendCodeProgress!!.setPadding(
                sendCodeProgress!!.paddingLeft,
                it.animatedValue as Int,
                sendCodeProgress!!.paddingRight,
                sendCodeProgress!!.paddingBottom
        )
    }

    private val sendCodeButtonAlphaAnim = ValueAnimator.AnimatorUpdateListener {
        buttonCodeResend!!.alpha = it.animatedValue as Float
    }

    private val sendCodeProgressAlphaAnim = ValueAnimator.AnimatorUpdateListener {
        sendCodeProgress!!.alpha = it.animatedValue as Float
    }

    internal val inputCodeScreenAlphaAnim = ValueAnimator.AnimatorUpdateListener {
        inputCodeScreen!!.alpha = it.animatedValue as Float
    }

    private val sendCodeButtonDelay = Runnable {
        sendCodeButton15SecondsPassed = true

        // An alpha of 0 here means the resend button was faded out rather than merely disabled.
        if (buttonCodeResend!!.alpha != 0f) {
            setSendCodeButtonEnabled(true)
        } else {
            // Если кнопка не видна - обыгрываем все как будто были все попытки
            failedCodeSendAttempts = 3
        }
    }

    /** Watcher that updates the apply button state on every text change.  */
    private val editFieldsWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Do nothing
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                setCreateButtonEnabled(applyButtonStatus, buttonApply)
        }

        override fun afterTextChanged(editable: Editable) {
            // Do nothing
        }
    }

    /** Listener for item selection in the selection fields' spinners.  */
    private val itemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            for (field in selectionFields!!) {
                if (registrationFields[field.fieldIdx].submitOnChange) {
                    // A null selection counts as "", so changing from no selection to an item also
                    // triggers a submit.
                    if (field.lastValue.compareTo(if (field.spinner.selectedItem == null) "" else field.spinner.selectedItem.toString()) != 0) {
                        field.lastValue = field.spinner.selectedItem.toString()
                        submitChanges()
                        // Only one change is submitted per callback, and fields after this one
                        // keep their old lastValue until the next pass.
                        break
                    }
                }

                // Fields that are unchanged, or not submitOnChange, still record their current
                // value so the next pass compares against it.
                field.lastValue = if (field.spinner.selectedItem == null) "" else field.spinner.selectedItem.toString()
            }

            setCreateButtonEnabled(applyButtonStatus, buttonApply)
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            // With no selected item the form cannot be submitted.
            setCreateButtonEnabled(false, buttonApply)
        }
    }

    init {
        // The registration layout must already be in the activity's view hierarchy, or these
        // lookups fail.
        screen = ma.findViewById(R.id.registration_screen)

        ma.findViewById<ImageButton>(R.id.button_back_registration).setOnClickListener {
            logout()
        }

        // Text error
        textErrorValidation = ma.findViewById(R.id.registration_error_text)
        textErrorValidation.text = ""
        textErrorValidation.visibility = View.GONE

        // Main buttons
        buttonApply.setOnClickListener {
            applyRegistration()
        }

        buttonTryAgain.setOnClickListener {
            applyRegistration()
        }

        buttonBeginWork.setOnClickListener {
            reportAppEvent("autoRegistrationSuccess")
            showCreatePinCodeScreen()
        }

        // Initially only the Apply button is shown.
        buttonApply.visibility = View.VISIBLE
        buttonTryAgain.visibility = View.GONE
        buttonBeginWork.visibility = View.GONE

        // Fields
        tableLayout = ma.findViewById<TableLayout>(R.id.list_registration_fields)

        // Apply stays disabled until the field checks enable it.
        setCreateButtonEnabled(false, buttonApply)

        //
        // Hide all elements
        //

        cards.baranka.presentation.screens.MoneyResultScreen().hide()
        cards.baranka.presentation.screens.MoneyErrorScreen().hide()
        registrationSuccessScreen.hide()

        // Must run before the lines below, which dereference inputCodeScreen and
        // createPinCodeScreen with !!.
        initializeInputCodeScreen()
        initializeCreatePinCodeScreen()

        AuthorizeActivity.recSetEnabled(inputCodeScreen!!, false)

        hideKeyboard()

        // Alpha starts at 0 so the alpha animators can fade these screens in from fully
        // transparent.
        inputCodeScreen!!.visibility = View.GONE
        inputCodeScreen!!.alpha = 0f
        createPinCodeScreen!!.visibility = View.GONE
        createPinCodeScreen!!.alpha = 0f
        loadingExpandable.setExpansion(0f)
    }
}
