/*
 * Builds a driver registration form from field descriptors returned by TaxiApi, then takes the
 * user through server validation, an SMS code check, uploads, a result view and PIN creation
 * before MainActivity opens. Each generated row goes into one of four typed lists: text and date
 * rows in fields, plus spinners, checkboxes and file pickers. Each row points back into
 * registrationFields by fieldIdx, so the lists and the descriptor list must stay in step, and
 * show() rebuilds all of them together. Rows flagged submitOnChange send every current value
 * through createFieldsJson and getRegistrationFields, and updateFields then applies the returned
 * visibility and values to the existing rows. The code, PIN, loading and result panels are views
 * of the host activity switched by 250 ms alpha animations, and picker and camera results arrive
 * as EventBus events only between show() and hide().
 */
package cards.baranka.presentation.screens.registration

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import cards.baranka.R
import cards.baranka.data.bus.ActivityResultEvent
import cards.baranka.data.callbacks.ICallbackParks
import cards.baranka.data.callbacks.ICallbackRegistrationFields
import cards.baranka.data.callbacks.ICallbackUserRegister
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields.Field
import cards.baranka.data.dataModels.ApiResponseRegistrationGetAutoReg
import cards.baranka.data.dataModels.ClientPark
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.analytics.reportAppEvent
import cards.baranka.framework.analytics.reportAppsFlyerEvent
import cards.baranka.framework.analytics.reportFbEvent
import cards.baranka.framework.arch.handleError
import cards.baranka.framework.arch.showSystemMessage
import cards.baranka.framework.extensions.createImageFile
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.activities.AuthorizeActivity.EditTextBackspaceWatcher
import cards.baranka.presentation.activities.AuthorizeActivity.TextWatcherType
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.activities.WelcomeActivity
import cards.baranka.presentation.custom_views.CodeEditText
import cards.baranka.presentation.screens.CreateRequisiteScreen
import cards.baranka.presentation.screens.RegistrationSuccessScreen
import cards.baranka.presentation.screens.Screen
import cards.baranka.presentation.utils.AnimUtil
import cards.baranka.utility.compressor.ImageUtil
import com.github.florent37.runtimepermission.kotlin.PermissionException
import com.github.florent37.runtimepermission.kotlin.coroutines.experimental.askPermission
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.launch
import net.cachapa.expandablelayout.ExpandableLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.koin.android.viewmodel.ext.android.viewModel
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

/**
 * Screen bound to a host FragmentActivity whose layout must already hold every view looked up
 * here. Construction wires listeners and hides the panels, show() loads and builds the form, and
 * hide() hides it and stops event delivery.
 */
class RegistrationScreen(internal val activityContext: Context) : Screen() {

    /**
     * Set in initializeCreatePinCodeScreen. The PIN slot watchers enable it after an edit, and its
     * click stores the PIN and opens MainActivity.
     */
    private var buttonPinCodeSave: Button? = null
    private lateinit var screen: RelativeLayout

    /**
     * Keeps sendCode from issuing a second userConfirm request while one is pending. Success
     * clears it, and so does the shared error path.
     */
    private var codeSendInProgress = false
    /**
     * Set by sendCodeButtonDelay 15 seconds after refreshResendCodeButton. Together with the
     * failure count, it decides whether resend may be enabled.
     */
    private var sendCodeButton15SecondsPassed = false
    /**
     * Raised by codeSendAttemptFailed and reset by refreshResendCodeButton. A value above 2
     * enables resend before the 15-second delay has passed.
     */
    private var failedCodeSendAttempts = 0

    /**
     * Assigned only when a descriptor of type phone is built. Its text is what userRegister,
     * userConfirm and getClientParks send, so those paths need a form that had such a row.
     */
    lateinit var textPhone: EditText

    /**
     * Объект текстового здаголовка экрана ввода ПИН-кода
     * Например можно изменять цвет сообщения перед секцией подсказки
     */
    private var createPinCodeHint: TextView? = null

    /**
     * Shows either the prompt or an error message above the four code slots. The slot watchers
     * reset it to the prompt on the next typed digit.
     */
    internal var inputCodeHint: TextView? = null
    /**
     * Created on the constructing thread's looper. It runs the 15-second resend post and the 100
     * ms focus and fade-in posts.
     */
    internal val handler = Handler()
    /**
     * Holds the text, phone and date rows and is rebuilt in show(). Each row's fieldIdx is its
     * descriptor's position in registrationFields.
     */
    internal lateinit var fields: MutableList<CreateRequisiteScreen.Field>
    /**
     * The latest descriptor list from the server, replaced on every getRegistrationFields success.
     * All row lists index into it by position.
     */
    lateinit var registrationFields: List<ApiResponseGetRegistrationFields.Field>
    /**
     * File picker rows, rebuilt in show() and matched to activity results by fieldIdx.
     */
    protected lateinit var fileFields: MutableList<FileField>

    private var isCheckTaxiCheckbox = false
    /**
     * Flag delivered with the descriptors. It is passed to getClientParks, and
     * onRegistrationSuccess reads it.
     */
    internal var driverAutoRegistration = false
    private var isCurrentScreenVisible = false
    /**
     * Kept after the first non-empty getClientParks result, so reopening the PIN panel skips the
     * request.
     */
    private var clientParks: List<ClientPark>? = null
    /**
     * Target file of the latest camera capture. onActivityResultEvent rebuilds the uri from it, so
     * a second capture before the result arrives replaces it.
     */
    private var mPhotoFile: File? = null

    /**
     * The constructor context must be a FragmentActivity, or construction fails with a
     * ClassCastException.
     */
    internal var hostActivity: FragmentActivity = activityContext as FragmentActivity

    /**
     * Koin view model scoped to the host activity. Picked and captured uris are handed to it
     * through addNewResultToState.
     */
    internal val registrationViewModel: RegistrationViewModel by hostActivity.viewModel()

    /** Listener for date picking in calendar.  */
    private var date: DatePickerDialog.OnDateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
        val c = Calendar.getInstance()
        // Builds the chosen day in a fresh calendar. The month is zero-based as delivered by the
        // dialog, so year 2001, month 8, day 1 formats as 01.09.2001.
        c.set(Calendar.YEAR, year)
        c.set(Calendar.MONTH, month)
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        val format = SimpleDateFormat(DATE_PICKER_FORMAT, Locale.US)
        lastDatePickerText!!.setText(format.format(c.time))
        setCreateButtonEnabled(applyButtonStatus, buttonApply)
    }

    /**
     * Nullable but created in show(), and the listeners and applyButtonStatus read it with !!, so
     * show() must run before any row event.
     */
    internal var selectionFields: MutableList<SelectionField>? = null
    internal var checkBoxFields: MutableList<CheckboxField>? = null
    internal var lastDatePickerText: EditText? = null  // Поле, для которого был нажать выбор даты/времени

    //
    // Вьюхи
    //

    private var createPinCodeScreen: RelativeLayout? = null
    /**
     * Full-screen panel with the four SMS code slots. It starts gone at alpha 0.
     */
    internal var inputCodeScreen: RelativeLayout? = null
    /**
     * Spinner shown while a code is being checked. It is slid into place by animating its top
     * padding.
     */
    private var sendCodeProgress: ProgressBar? = null
    /**
     * Resend button. Its alpha doubles as its state: 1 when enabled, 0.25 when disabled and 0
     * while the progress spinner covers it.
     */
    private var buttonCodeResend: Button? = null

    private var myCalendar = Calendar.getInstance()

    // Main buttons
    internal val buttonApply: Button by lazy {
        // Looked up lazily on first use. init already uses it, so the host layout must contain the
        // view when the screen is constructed.
        hostActivity.findViewById<android.widget.Button>(R.id.button_registration_apply)
    }
    private val buttonTryAgain: Button by lazy {
        hostActivity.findViewById<android.widget.Button>(R.id.button_registration_try_again)
    }
    private val buttonBeginWork: Button by lazy {
        hostActivity.findViewById<android.widget.Button>(R.id.button_registration_begin_work)
    }

    // Table for generated fields
    private val tableLayout: TableLayout

    // Text error box
    internal val textErrorValidation: TextView

    // Loading view
    private val loadingExpandable: ExpandableLayout by lazy {
        // Panel covering the form during requests. It is expanded before fading in and collapsed
        // only after fading out.
        hostActivity.findViewById<ExpandableLayout>(R.id.expandable_loading_panel)
    }

    // Success screen
    val registrationSuccessScreen by lazy(LazyThreadSafetyMode.NONE) { cards.baranka.presentation.screens.RegistrationSuccessScreen(hostActivity) }

    /**
     * Shared by every loading fade: each frame copies the animator's float into the panel's alpha.
     */
    private val loadingAlphaAnim = ValueAnimator.AnimatorUpdateListener {
        loadingExpandable.alpha = it.animatedValue as Float
    }

    /**
     * Shared update listener for the PIN panel's fade in and fade out.
     */
    private val createPinCodeScreenAlphaAnim = ValueAnimator.AnimatorUpdateListener {
        createPinCodeScreen!!.alpha = it.animatedValue as Float
    }

    /**
     * Consumes each touch on a PIN slot and moves focus to the first empty slot instead, so digits
     * are always entered left to right.
     */
    private val createPinCodeTouchListener = View.OnTouchListener { view, event ->
        createPinfocusLastCodeSlot()
        true
    }
    /**
     * The four PIN digit slots, filled in initializeCreatePinCodeScreen and read in order by
     * savePINCode.
     */
    private val editTextsPinCodeCreate = arrayOfNulls<CodeEditText>(4)
    /**
     * Returns true for every editor action, so the keyboard's action key does nothing on the PIN
     * slots.
     */
    private val createPinCodeActionListener = TextView.OnEditorActionListener { _, _, _ -> true }

    /**
     * The four SMS code digit slots. sendCode joins them in index order.
     */
    internal val editTextsCode = arrayOfNulls<CodeEditText>(4)

    /**
     * Redirects any touch on a code slot to the first empty slot, so a tapped filled slot never
     * takes the cursor.
     */
    private val editTextCodeTouchListener = View.OnTouchListener { view, event ->
        focusLastCodeSlot()
        true
    }

    /**
     * Done on any code slot submits whatever the four slots hold. Every other action is consumed
     * without effect.
     */
    private val textCodeActionListener = TextView.OnEditorActionListener { view, actionId, event ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendCode()
        }

        true
    }

    /**
     * Animates only the top padding. showSendCodeProgress drives it from 0 to minus 66 dp to lift
     * the spinner, and hideSendCodeProgress brings it back to 0.
     */
    private val sendCodeProgressPaddingAnim = ValueAnimator.AnimatorUpdateListener {
        sendCodeProgress!!.setPadding(
                sendCodeProgress!!.paddingLeft,
                it.animatedValue as Int,
                sendCodeProgress!!.paddingRight,
                sendCodeProgress!!.paddingBottom
        )
    }

    /**
     * Fades the resend button. The button hides behind the spinner at alpha 0.
     */
    private val sendCodeButtonAlphaAnim = ValueAnimator.AnimatorUpdateListener {
        buttonCodeResend!!.alpha = it.animatedValue as Float
    }

    private val sendCodeProgressAlphaAnim = ValueAnimator.AnimatorUpdateListener {
        sendCodeProgress!!.alpha = it.animatedValue as Float
    }

    /**
     * Fades the code panel in or out. It is also used from outside this file, which is why it is
     * internal.
     */
    internal val inputCodeScreenAlphaAnim = ValueAnimator.AnimatorUpdateListener {
        inputCodeScreen!!.alpha = it.animatedValue as Float
    }

    /**
     * Posted by refreshResendCodeButton and removed early by codeSendAttemptFailed once resend is
     * allowed.
     */
    private val sendCodeButtonDelay = Runnable {
        sendCodeButton15SecondsPassed = true

        // When the check is still running the button sits at alpha 0. hideSendCodeProgress enables
        // it if the count exceeds 2, so the value set below makes it return enabled when the
        // spinner goes away.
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

        // Each keystroke in a text or date row recomputes applyButtonStatus, which walks all four
        // row lists.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                setCreateButtonEnabled(applyButtonStatus, buttonApply)
        }

        override fun afterTextChanged(editable: Editable) {
            // Do nothing
        }
    }

    /** Listener for item selection in the selection fields' spinners.  */
    private val itemSelectedListener = object : AdapterView.OnItemSelectedListener {
        // Walks every spinner, not just the one that fired. The first submitOnChange spinner whose
        // selection differs from its lastValue takes the new value and triggers submitChanges, and
        // the loop stops there.
        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            for (field in selectionFields!!) {
                if (registrationFields[field.fieldIdx].submitOnChange) {
                    // An empty spinner compares as the empty string. For example, lastValue ""
                    // against a selected item "A" differs, so a submit starts.
                    if (field.lastValue.compareTo(if (field.spinner.selectedItem == null) "" else field.spinner.selectedItem.toString()) != 0) {
                        field.lastValue = field.spinner.selectedItem.toString()
                        submitChanges()
                        break
                    }
                }

                // Spinners without submitOnChange, and submitting ones whose selection did not
                // change, just record the current selection here.
                field.lastValue = if (field.spinner.selectedItem == null) "" else field.spinner.selectedItem.toString()
            }

            setCreateButtonEnabled(applyButtonStatus, buttonApply)
        }

        // With no item selected, apply is disabled regardless of the other rows.
        override fun onNothingSelected(parent: AdapterView<*>) {
            setCreateButtonEnabled(false, buttonApply)
        }
    }

    /**
     * Runs at construction. It binds the buttons, error text and table, then hides the result,
     * code and PIN panels and collapses the loading panel. The form itself is only built later by
     * show().
     */
    init {
        screen = hostActivity.findViewById(R.id.registration_screen)

        hostActivity.findViewById<ImageButton>(R.id.button_back_registration).setOnClickListener {
            // Back on the form leaves registration entirely through logout.
            logout()
        }

        // Text error
        textErrorValidation = hostActivity.findViewById(R.id.registration_error_text)
        textErrorValidation.text = ""
        textErrorValidation.visibility = View.GONE

        // Main buttons
        buttonApply.setOnClickListener {
            applyRegistration()
        }

        // Try again re-submits the same form values after an auto-registration result that was not
        // fully ok.
        buttonTryAgain.setOnClickListener {
            applyRegistration()
        }

        // Begin work appears only when at least one park result is ok, and it leads to PIN
        // creation.
        buttonBeginWork.setOnClickListener {
            reportAppEvent("autoRegistrationSuccess")
            showCreatePinCodeScreen()
        }

        // Only the apply button is shown at first. getAutoRegResults swaps in the other two.
        buttonApply.visibility = View.VISIBLE
        buttonTryAgain.visibility = View.GONE
        buttonBeginWork.visibility = View.GONE

        // Fields
        tableLayout = hostActivity.findViewById<TableLayout>(R.id.list_registration_fields)

        // Stays disabled until descriptors arrive and every visible required row is filled.
        setCreateButtonEnabled(false, buttonApply)

        //
        // Hide all elements
        //

        cards.baranka.presentation.screens.MoneyResultScreen().hide()
        cards.baranka.presentation.screens.MoneyErrorScreen().hide()
        registrationSuccessScreen.hide()

        // Both panels must be bound before the lines below dereference inputCodeScreen and
        // createPinCodeScreen with !!.
        initializeInputCodeScreen()
        initializeCreatePinCodeScreen()

        // Called with false here and with true in showInputCodeScreen, so the panel's enabled
        // state follows its visibility.
        AuthorizeActivity.recSetEnabled(inputCodeScreen!!, false)

        hideKeyboard()

        // Panels start gone at alpha 0, so the first fade-in starts from fully transparent.
        inputCodeScreen!!.visibility = View.GONE
        inputCodeScreen!!.alpha = 0f
        createPinCodeScreen!!.visibility = View.GONE
        createPinCodeScreen!!.alpha = 0f
        loadingExpandable.setExpansion(0f)
    }

    // True only when every required field of each kind has a value.
    private val applyButtonStatus: Boolean
        get() {
            // Reads the lateinit fields and fileFields, so evaluating it before show() has built
            // the lists throws.
            for (field in fields) {
                // isRequired also needs visible, so a hidden row never blocks the button.
                if (field.isRequired(registrationFields))
                    if (field.editText.text.isEmpty()) return false
            }
            for (field in checkBoxFields!!) {
                if (field.isRequired(registrationFields))
                    if (!field.checkBox.isChecked) return false
            }
            for (field in selectionFields!!) {
                // A spinner without an adapter counts as 0 items. A required spinner passes as
                // soon as its list is non-empty, whatever is selected.
                val itemsCount = if (field.spinner.adapter != null) field.spinner.adapter.count else 0
                if (field.isRequired(registrationFields))
                    if (itemsCount == 0)
                        return false
            }
            // A file row counts as filled once its name label has text, which setupFileView writes
            // after a pick or capture.
            for (field in fileFields) {
                if (field.isRequired(registrationFields))
                    if (field.requestFileName.text.isEmpty()) return false
            }
            return true
        }

    /**
     * Expands the panel at once and then fades it in over 250 ms, so it covers the form while the
     * fade runs.
     */
    private fun showLoading() {
        loadingExpandable.setExpansion(1f)
        val animator = ValueAnimator.ofFloat(0f, 1f)
        AnimUtil.animate(animator, 250, loadingAlphaAnim)
    }

    internal fun hideLoading() {
        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Collapsing only in onAnimationEnd keeps the panel laid out until the fade-out
                // has finished.
                loadingExpandable.setExpansion(0f)
            }
        })
        AnimUtil.animate(animator, 250, loadingAlphaAnim)
    }

    /**
     * Forgets the stored phone, hides the keyboard through both the focused view and this screen's
     * window token, and starts WelcomeActivity without animation. The host activity is not
     * finished here.
     */
    internal fun logout() {
        hideKeyboard()
        UserInfo.phone = null
        val imm = activityContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(screen.windowToken, 0)
        val intent = Intent(activityContext, WelcomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        activityContext.startActivity(intent)
    }

    /**
     * Disabled is shown at alpha 0.25 and enabled at 1.
     */
    private fun setCreatePINButtonEnabled(isEnabled: Boolean) {
        buttonPinCodeSave!!.isEnabled = isEnabled
        if (isEnabled) buttonPinCodeSave!!.alpha = 1f
        else buttonPinCodeSave!!.alpha = 0.25f
    }

    /**
     * Links the four code slots into a chain. Each watcher pushes extra digits into the next slot,
     * and each backspace callback points at the previous slot, with none for the first.
     */
    private fun initializeInputCodeScreen() {
        inputCodeScreen = hostActivity.findViewById(R.id.code_input_screen)
        editTextsCode[0] = hostActivity.findViewById(R.id.code_num_1)
        editTextsCode[1] = hostActivity.findViewById(R.id.code_num_2)
        editTextsCode[2] = hostActivity.findViewById(R.id.code_num_3)
        editTextsCode[3] = hostActivity.findViewById(R.id.code_num_4)

        for (i in 0..3) {
            editTextsCode[i]!!.setOnEditorActionListener(textCodeActionListener)
            editTextsCode[i]!!.setOnTouchListener(editTextCodeTouchListener)
            // mutate() gives each slot its own drawable, so tinting one underline does not change
            // others that share the resource.
            editTextsCode[i]!!.background.mutate().setColorFilter(hostActivity.resources.getColor(R.color.colorCodeUnderline), PorterDuff.Mode.SRC_ATOP)
        }

        editTextsCode[0]!!.setOnEditorActionListener(textCodeActionListener)
        editTextsCode[1]!!.setOnEditorActionListener(textCodeActionListener)
        editTextsCode[2]!!.setOnEditorActionListener(textCodeActionListener)
        editTextsCode[3]!!.setOnEditorActionListener(textCodeActionListener)

        inputCodeHint = hostActivity.findViewById(R.id.code_hint)

        // The last slot gets a null next slot. That is how its watcher knows the code is complete
        // and sends it.
        editTextsCode[0]!!.addTextChangedListener(TextWatcherCode(editTextsCode[0]!!, editTextsCode[1], inputCodeHint!!, "Введите код из смс", AuthorizeActivity.TextWatcherType.CODE))
        editTextsCode[0]!!.setEmptyBackspaceCallback(AuthorizeActivity.EditTextBackspaceWatcher(null))

        editTextsCode[1]!!.addTextChangedListener(TextWatcherCode(editTextsCode[1]!!, editTextsCode[2], inputCodeHint!!, "Введите код из смс", AuthorizeActivity.TextWatcherType.CODE))
        editTextsCode[1]!!.setEmptyBackspaceCallback(AuthorizeActivity.EditTextBackspaceWatcher(editTextsCode[0]))

        editTextsCode[2]!!.addTextChangedListener(TextWatcherCode(editTextsCode[2]!!, editTextsCode[3], inputCodeHint!!, "Введите код из смс", AuthorizeActivity.TextWatcherType.CODE))
        editTextsCode[2]!!.setEmptyBackspaceCallback(AuthorizeActivity.EditTextBackspaceWatcher(editTextsCode[1]))

        editTextsCode[3]!!.addTextChangedListener(TextWatcherCode(editTextsCode[3]!!, null, inputCodeHint!!, "Введите код из смс", AuthorizeActivity.TextWatcherType.CODE))
        editTextsCode[3]!!.setEmptyBackspaceCallback(AuthorizeActivity.EditTextBackspaceWatcher(editTextsCode[2]))

        hostActivity.findViewById<View>(R.id.button_code_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideInputCodeScreen()
            }

        })
        buttonCodeResend = hostActivity.findViewById<View>(R.id.button_send_code) as Button
        buttonCodeResend!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Requests a new code for the same phone text, restarts the 15-second resend rule
                // and empties the slots, so focus lands on the first slot.
                TaxiApi.userRegister(textPhone.text.toString(), UserInfo.deviceId, InputCodeRegistrationCallback(), 0)
                inputCodeHint!!.text = "Код повторно отправлен"
                inputCodeHint!!.setTextColor(ContextCompat.getColor(activityContext, R.color.colorCodeHint))
                refreshResendCodeButton()
                clearCodeInput()
            }
        })
        // Starts invisible with zero height and disabled, so it takes no room until
        // showSendCodeProgress gives it a 48 dp square.
        sendCodeProgress = hostActivity.findViewById(R.id.send_code_progress)
        sendCodeProgress!!.alpha = 0f
        val size = sendCodeProgress!!.measuredWidth
        sendCodeProgress!!.layoutParams = LinearLayout.LayoutParams(size, 0)
        sendCodeProgress!!.isEnabled = false
    }

    /**
     * Mirrors initializeInputCodeScreen for the PIN slots. These watchers use the PIN_CREATE type,
     * so filling the last slot enables save instead of sending anything.
     */
    private fun initializeCreatePinCodeScreen(){
        createPinCodeScreen = hostActivity.findViewById<View>(R.id.pin_code_create_screen) as RelativeLayout?

        editTextsPinCodeCreate[0] = createPinCodeScreen!!.findViewById(R.id.pin_code_create_num_1)
        editTextsPinCodeCreate[1] = createPinCodeScreen!!.findViewById(R.id.pin_code_create_num_2)
        editTextsPinCodeCreate[2] = createPinCodeScreen!!.findViewById(R.id.pin_code_create_num_3)
        editTextsPinCodeCreate[3] = createPinCodeScreen!!.findViewById(R.id.pin_code_create_num_4)

        //Замена цвета нижней черты для текстовых полей с цифрами ПИН-кода
        editTextsPinCodeCreate[0]!!.background.mutate().setColorFilter(hostActivity.resources.getColor(R.color.colorCodeUnderline), PorterDuff.Mode.SRC_ATOP)
        editTextsPinCodeCreate[1]!!.background.mutate().setColorFilter(hostActivity.resources.getColor(R.color.colorCodeUnderline), PorterDuff.Mode.SRC_ATOP)
        editTextsPinCodeCreate[2]!!.background.mutate().setColorFilter(hostActivity.resources.getColor(R.color.colorCodeUnderline), PorterDuff.Mode.SRC_ATOP)
        editTextsPinCodeCreate[3]!!.background.mutate().setColorFilter(hostActivity.resources.getColor(R.color.colorCodeUnderline), PorterDuff.Mode.SRC_ATOP)

        editTextsPinCodeCreate[0]!!.setOnTouchListener(createPinCodeTouchListener)
        editTextsPinCodeCreate[1]!!.setOnTouchListener(createPinCodeTouchListener)
        editTextsPinCodeCreate[2]!!.setOnTouchListener(createPinCodeTouchListener)
        editTextsPinCodeCreate[3]!!.setOnTouchListener(createPinCodeTouchListener)

        editTextsPinCodeCreate[0]!!.setOnEditorActionListener(createPinCodeActionListener)
        editTextsPinCodeCreate[1]!!.setOnEditorActionListener(createPinCodeActionListener)
        editTextsPinCodeCreate[2]!!.setOnEditorActionListener(createPinCodeActionListener)
        editTextsPinCodeCreate[3]!!.setOnEditorActionListener(createPinCodeActionListener)

        createPinCodeHint = hostActivity.findViewById<View>(R.id.pin_code_create_hint) as TextView

        editTextsPinCodeCreate[0]!!.addTextChangedListener(
                TextWatcherCode(
                        editTextsPinCodeCreate[0]!!,
                        editTextsPinCodeCreate[1],
                        createPinCodeHint!!,
                        "Введите ПИН-код",
                        TextWatcherType.PIN_CREATE))
        // A null target means backspace on an empty first slot moves nowhere.
        editTextsPinCodeCreate[0]!!.setEmptyBackspaceCallback(EditTextBackspaceWatcher(null))

        editTextsPinCodeCreate[1]!!.addTextChangedListener(
                TextWatcherCode(
                        editTextsPinCodeCreate[1]!!,
                        editTextsPinCodeCreate[2],
                        createPinCodeHint!!,
                        "Введите ПИН-код",
                        TextWatcherType.PIN_CREATE))
        editTextsPinCodeCreate[1]!!.setEmptyBackspaceCallback(EditTextBackspaceWatcher(editTextsPinCodeCreate[0]))

        editTextsPinCodeCreate[2]!!.addTextChangedListener(
                TextWatcherCode(
                        editTextsPinCodeCreate[2]!!,
                        editTextsPinCodeCreate[3],
                        createPinCodeHint!!,
                        "Введите ПИН-код",
                        TextWatcherType.PIN_CREATE))
        editTextsPinCodeCreate[2]!!.setEmptyBackspaceCallback(EditTextBackspaceWatcher(editTextsPinCodeCreate[1]))

        editTextsPinCodeCreate[3]!!.addTextChangedListener(
                TextWatcherCode(
                        editTextsPinCodeCreate[3]!!,
                        null,
                        createPinCodeHint!!,
                        "Введите ПИН-код",
                        TextWatcherType.PIN_CREATE))
        editTextsPinCodeCreate[3]!!.setEmptyBackspaceCallback(EditTextBackspaceWatcher(editTextsPinCodeCreate[2]))

        // Back from PIN creation hides the panel and clears the stored phone, so the next
        // showCreatePinCodeScreen stores the number from the form again.
        hostActivity.findViewById<ImageButton>(R.id.button_pin_code_create_back)
                .setOnClickListener {
                    hideCreatePinCodeScreen()
                    // Collapses the loading panel at once, without a fade.
                    loadingExpandable.setExpansion(0f)
                    // Подготовить другой телефонный номер для ввода
                    // Информация о предыдущем номере стёрта, можно вводить новый номер телефона
                    UserInfo.phone = null
                }
        buttonPinCodeSave = hostActivity.findViewById(R.id.button_create_pin_code)
        // Order matters: the PIN is read from the slots into UserInfo before MainActivity starts
        // and this activity finishes.
        buttonPinCodeSave!!.setOnClickListener {
            // Сохранить ПИН-код
            hideCreatePinCodeScreen()
            savePINCode()

            val intent = Intent(activityContext, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.putExtra("openScreen", "startWork")
            activityContext.startActivity(intent)

            (activityContext as Activity).finish()
        }
        // Save starts disabled and is enabled by the PIN watchers once a slot is edited.
        setCreatePINButtonEnabled(false)

        val pinCreateHint = hostActivity.findViewById<TextView>(R.id.pin_code_create_text)
        pinCreateHint.text = "Создайте ПИН-код\nдля входа в приложение"
    }

    /**
     * Stores the customer id and then registers the current Firebase push token, so the token
     * request runs after UserInfo holds the id.
     */
    private fun saveCustomerId(id: String) {
        UserInfo.customerId = id
        TaxiApi.registerClientPushToken(FirebaseInstanceId.getInstance().token, SaveCustomerIdCallback())
    }

    /**
     * Получить значение кода из полей ввода
     */
    private fun savePINCode() {
        // Joins the four slots in order, so slots 1, 2, 3 and 4 give "1234". An empty slot adds
        // nothing to the string.
        UserInfo.pin =
            String.format(
                "%s%s%s%s",
                editTextsPinCodeCreate[0]!!.text,
                editTextsPinCodeCreate[1]!!.text,
                editTextsPinCodeCreate[2]!!.text,
                editTextsPinCodeCreate[3]!!.text)
    }

    /**
     * Disables the panel's views at once, then fades out over 250 ms and only hides the keyboard
     * and the panel when the fade ends.
     */
    private fun hideCreatePinCodeScreen() {
        AuthorizeActivity.recSetEnabled(createPinCodeScreen!!, false)

        val anim = ValueAnimator.ofFloat(1f, 0f)
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                hideKeyboard()
                createPinCodeScreen!!.visibility = View.GONE
            }
        })
        AnimUtil.animate(anim, 250, createPinCodeScreenAlphaAnim)
    }

    /**
     * Hides the form, stores the phone digits if none are stored yet, fades in the PIN panel with
     * cleared slots and then fetches the client parks for this phone.
     */
    private fun showCreatePinCodeScreen() {
        screen.visibility = View.GONE

        // Strips every non-digit, so "+7 (912) 345-67-89" becomes "79123456789".
        val phone = textPhone.text.toString().replace("[^0-9]".toRegex(), "")
        if (UserInfo.phone == null || UserInfo.phone!!.length == 0)
        //Если ранее номер был не введён, считаем что номер введён сейчас
            UserInfo.phone = phone

        createPinCodeHint!!.text = "Введите ПИН-код"
        createPinCodeHint!!.setTextColor(ContextCompat.getColor(activityContext, R.color.colorCodeHint))

        val anim = ValueAnimator.ofFloat(0f, 1f)
        createPinCodeScreen!!.visibility = View.VISIBLE
        anim.addListener(PinCodeShownListener())
        AnimUtil.animate(anim, 250, createPinCodeScreenAlphaAnim)

        // Slots are cleared from last to first. Each setText runs that slot's TextWatcherCode.
        editTextsPinCodeCreate[3]!!.setText("")
        editTextsPinCodeCreate[2]!!.setText("")
        editTextsPinCodeCreate[1]!!.setText("")
        editTextsPinCodeCreate[0]!!.setText("")

        AuthorizeActivity.recSetEnabled(createPinCodeScreen!!, true)

        buttonPinCodeSave!!.isEnabled = false

        // The raw field text is sent here, not the digits-only phone computed above.
        getClientParks(textPhone.text.toString())
    }



    /**
     * Вызвать клавиатуру в первом пустом текстовом поле ввода кода
     */
    internal fun createPinfocusLastCodeSlot() {
        // Finds the first empty PIN slot and shows the keyboard for it, and requests focus only if
        // it does not already have it. With all four filled, nothing happens.
        for (i in editTextsPinCodeCreate.indices) {
            if (editTextsPinCodeCreate[i] != null && editTextsPinCodeCreate[i]!!.text?.length == 0) {
                val imm = activityContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editTextsPinCodeCreate[i], 0)
                if (editTextsPinCodeCreate[i]!!.hasFocus()) break
                editTextsPinCodeCreate[i]!!.requestFocusFromTouch()
                break
            }
        }
    }

    /**
     * Resets the PIN hint to its prompt, e.g. after an error message was shown in it.
     */
    private fun normalizeTextHint(): Runnable = Runnable {
        createPinCodeHint!!.text = "Введите ПИН-код"
        createPinCodeHint!!.setTextColor(ContextCompat.getColor(activityContext, R.color.colorCodeHint))
    }

    /**
     * Resets the hint when the fade-in starts, so an error text left from before never shows on
     * the newly opened panel.
     */
    private inner class PinCodeShownListener : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            normalizeTextHint().run()
        }
    }

    /**
     * Reverses showSendCodeProgress. Resend is enabled only after the 15-second post or more than
     * 2 failures. The spinner then fades out and slides back to zero padding, and the button fades
     * from 0 to the alpha just set, 1 or 0.25.
     */
    private fun hideSendCodeProgress() {
        val buttonEnabledPredicate = failedCodeSendAttempts > 2 || sendCodeButton15SecondsPassed
        setSendCodeButtonEnabled(buttonEnabledPredicate)
        AnimUtil.animate(ValueAnimator.ofFloat(1f, 0f), 250, sendCodeProgressAlphaAnim)
        AnimUtil.animate(ValueAnimator.ofInt(sendCodeProgress!!.paddingTop, 0), 250, sendCodeProgressPaddingAnim)
        AnimUtil.animate(ValueAnimator.ofFloat(0f, buttonCodeResend!!.alpha), 250, sendCodeButtonAlphaAnim)
    }

    /**
     * For example, the third failure makes the count 3, which is above 2, so the pending 15-second
     * post is removed and resend is enabled at once.
     */
    private fun codeSendAttemptFailed() {
        failedCodeSendAttempts++
        if (failedCodeSendAttempts > 2 || sendCodeButton15SecondsPassed) {
            handler.removeCallbacks(sendCodeButtonDelay)
            setSendCodeButtonEnabled(true)
        }
    }

    /**
     * Joins the four slots, strips the phone to digits and calls userConfirm, then starts the
     * progress animation. On success the code panel closes and processRegistration runs. On fail
     * or error, showError counts the attempt, shows the message in red and clears the slots.
     */
    private fun sendCode() {
        if (codeSendInProgress)
            return

        codeSendInProgress = true
        val code = String.format("%s%s%s%s",
            editTextsCode[0]!!.text,
            editTextsCode[1]!!.text,
            editTextsCode[2]!!.text,
            editTextsCode[3]!!.text)
        val telephoneNumber = Regex("[^0-9]").replace(textPhone.text.toString(), "")

        hideKeyboard()

        TaxiApi.userConfirm(telephoneNumber,
            UserInfo.deviceId, code, object : ICallbackUserRegister {
                // The success path clears codeSendInProgress after hiding the panel, so a late
                // Done on a slot cannot start a second confirm before that.
                override fun Success() {
                    hideInputCodeScreen()
                    codeSendInProgress = false
                    processRegistration()
                }

                override fun fail(error: String) {
                    showError("Неверный код. Попробуйте еще раз")
                }

                override fun error(throwable: Throwable) {
                    val error: String = throwable.localizedMessage
                    showError(error)
                }

                private fun showError(err: String) {
                    var error = err
                    codeSendAttemptFailed()

                    // A message of exactly "timeout" is swapped for a user-facing timeout text.
                    // Any other message is shown unchanged.
                    if (error.compareTo("timeout") == 0)
                        error = "превышено время ожидания ответа"

                    codeSendInProgress = false
                    hideSendCodeProgress()

                    inputCodeHint!!.text = error
                    inputCodeHint!!.setTextColor(ContextCompat.getColor(activityContext,
                        R.color.colorErrorTextRed))

                    clearCodeInput()
                }
            })

        showSendCodeProgress()
    }

    /**
     * Gives the spinner a 48 dp square, fades it in, lifts it with a negative top padding of 66 dp
     * and fades the resend button to 0, which is the alpha sendCodeButtonDelay checks.
     */
    private fun showSendCodeProgress() {
        sendCodeProgress!!.isEnabled = true

        val minSize = dpToPx(48f).toInt()
        sendCodeProgress!!.layoutParams = LinearLayout.LayoutParams(minSize, minSize)
        AnimUtil.animate(ValueAnimator.ofFloat(0f, 1f), 250, sendCodeProgressAlphaAnim)
        AnimUtil.animate(ValueAnimator.ofInt(0, dpToPx(-66f).toInt()), 250, sendCodeProgressPaddingAnim)
        AnimUtil.animate(ValueAnimator.ofFloat(1f, 0f), 250, sendCodeButtonAlphaAnim)
    }

    /**
     * Shows the form again at once, while the code panel is disabled and fades out. The keyboard
     * is hidden and the panel is removed only when the fade ends.
     */
    private fun hideInputCodeScreen() {
        screen.visibility = View.VISIBLE

        AuthorizeActivity.recSetEnabled(inputCodeScreen!!, false)

        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                hideKeyboard()
                inputCodeScreen!!.visibility = View.GONE
            }
        })
        AnimUtil.animate(animator, 250, inputCodeScreenAlphaAnim)
    }

    /**
     * After clearing, the first empty slot is slot 0, so both focus calls, now and again 100 ms
     * later on the handler, target it.
     */
    private fun clearCodeInput() {
        editTextsCode[0]!!.setText("")
        editTextsCode[1]!!.setText("")
        editTextsCode[2]!!.setText("")
        editTextsCode[3]!!.setText("")
        focusLastCodeSlot()
        handler.postDelayed(object : Runnable {
            override fun run() {
                focusLastCodeSlot()
            }
        }, 100)
    }

    /**
     * Entry point to the code panel. The form hides immediately, and 100 ms later the panel is
     * shown, enabled, faded in and focused on its first empty slot.
     */
    fun showInputCodeScreen() {
        screen.visibility = View.GONE

        // Fade the code entry screen in after the registration form is hidden
        handler.postDelayed({
            inputCodeScreen!!.visibility = View.VISIBLE
            AuthorizeActivity.recSetEnabled(inputCodeScreen!!, true)
            AnimUtil.animate(ValueAnimator.ofFloat(0f, 1f), 250, inputCodeScreenAlphaAnim)
            focusLastCodeSlot()
        }, 100)
    }

    /**
     * Restarts the resend rule: the button is disabled, both counters reset and one 15-second post
     * is pending. Any earlier post is removed first, so repeated calls never stack.
     */
    fun refreshResendCodeButton() {
        setSendCodeButtonEnabled(false)
        failedCodeSendAttempts = 0
        sendCodeButton15SecondsPassed = false
        handler.removeCallbacks(sendCodeButtonDelay)
        handler.postDelayed(sendCodeButtonDelay, 15000)
    }

    private fun setSendCodeButtonEnabled(enabled: Boolean) {
        buttonCodeResend!!.isEnabled = enabled
        if (enabled)
            buttonCodeResend!!.alpha = 1f
        else
            buttonCodeResend!!.alpha = 0.25f
    }

    /**
     * Targets the first empty code slot in index order. For example, with slots 0 and 1 filled,
     * slot 2 gets the keyboard and focus. With all filled, it does nothing.
     */
    fun focusLastCodeSlot() {
        for (i in editTextsCode.indices) {
            if (editTextsCode[i] != null) {
                if (editTextsCode[i]?.text?.length == 0) {
                    val inputMethodManager = activityContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.showSoftInput(editTextsCode[i], 0)

                    if (editTextsCode[i]!!.hasFocus()) {
                        return
                    }

                    editTextsCode[i]!!.requestFocusFromTouch()
                    return
                }
            }
        }
    }

    /**
     * Starts server validation of the whole form. The outcome is handled by
     * ApplyRegistrationCallback, which receives this screen.
     */
    private fun applyRegistration() {
        // The button is enabled again only by ApplyRegistrationCallback (and the callback it hands
        // on to) on the non-success paths. After a successful validation it stays disabled.
        buttonApply.isEnabled = false
        textErrorValidation.text = ""
        textErrorValidation.visibility = View.GONE

        hideKeyboard()
        // Rows are matched to descriptors by title. A descriptor whose title matches no text,
        // date, checkbox or spinner row, such as a file or html row, is left out of the JSON.
        val fieldsResultAsJsonObject = Companion.createFieldsJson(
            fields, selectionFields,
            checkBoxFields, registrationFields)

        // deviceId is stored before validation, so the later userRegister, userConfirm and
        // getClientParks calls send it.
        UserInfo.deviceId = Settings.Secure.getString(hostActivity.contentResolver, Settings.Secure.ANDROID_ID)
        TaxiApi.validateRegistration(fieldsResultAsJsonObject, ApplyRegistrationCallback(this))
    }

    /**
     * Skips the request once parks are already loaded. On success the first park's customer id is
     * saved. On fail or error the message is shown and the user is sent back through logout.
     */
    private fun getClientParks(phone: String) {
        if (clientParks?.isNotEmpty() == true)
            return

        TaxiApi.getClientParks(phone, UserInfo.deviceId, driverAutoRegistration,
            object : ICallbackParks {
                override fun Success(parks: List<ClientPark>) {
                    clientParks = parks

                    if (clientParks?.isNotEmpty() == true)
                        saveCustomerId(clientParks!![0].customerId)
                }

                override fun fail(error: String) {
                    showSystemMessage(error)
                    logout()
                }

                override fun error(throwable: Throwable) {
                    handleError(throwable)
                    logout()
                }
            })
    }

    /**
     * Resets the error text and covers the form with the loading panel before the uploads start.
     */
    fun processRegistration() {
        textErrorValidation.visibility = View.GONE
        textErrorValidation.text = ""
        showLoading() //Перелючаем окно на загрузку

        processRegistrationUploads()
    }

    /**
     * autoReg is compared as text. "true" shows the per-park results, "false" opens the success
     * screen with the server comment, and any other value only disables apply. A null response
     * returns before hideLoading.
     */
    fun onRegistrationSuccessNew(response: ApiResponseRegistrationGetAutoReg.Response?) {
        if (response == null) return
        hideLoading()
        reportAppEvent("RegistrationSuccess")
        reportFbEvent("fb_mobile_complete_registration")
        if (response.autoReg == "true") {
            reportAppEvent("autoRegistrationSuccess")
            registrationSuccessAutoRegTrue(response.autoRegResult)
        } else if (response.autoReg == "false") {
            registrationSuccessScreen.show(
                "Готово!",
                response.comment,
                "",
                "",
                RegistrationSuccessNewCallback(this)
            )
        } else {
            setCreateButtonEnabled(false, buttonApply)
        }
    }

    /**
     * Converts the Gson element to org.json to walk its keys. Each key's object adds name, ok and
     * comment to three parallel lists at the same index. An entry that is not an object, or that
     * lacks one of the three keys, throws before any add and is skipped whole, so the lists stay
     * aligned.
     */
    private fun registrationSuccessAutoRegTrue(autoRegResult: JsonElement?) {
        if (autoRegResult != null && !autoRegResult.isJsonNull) {
            val jObject = JSONObject(autoRegResult.asJsonObject.toString())
            val keysItr: Iterator<String> = jObject.keys()
            val names = ArrayList<String>()
            val oks = ArrayList<String>()
            val comments = ArrayList<String>()

            while (keysItr.hasNext()) {
                val key = keysItr.next()
                try {
                    val value = jObject.getJSONObject(key)
                    val name = value["name"].toString()
                    val ok = value["ok"].toString()
                    val comment = value["comment"].toString()
                    names.add(name)
                    oks.add(ok)
                    comments.add(comment)
                } catch (ignore: JSONException) {
                }
            }
            getAutoRegResults(names, oks, comments)
        }
    }

    /**
     * Builds one line per park, "name - comment", colouring only the comment part, and shows the
     * lines in the error text view. The buttons then depend on the mix: all ok shows begin work,
     * none ok shows try again, and mixed shows both.
     */
    private fun getAutoRegResults(
        nameList: ArrayList<String>,
        okList: ArrayList<String>,
        commentList: ArrayList<String>
    ) {
        val ok = ForegroundColorSpan(Color.rgb(66, 177, 110)) //зелёный
        val notOk = ForegroundColorSpan(Color.rgb(255, 92, 56)) //красный

        val size = okList.size

        // These one-element arrays serve as mutable flags. allOk stays true only if no entry has
        // ok "false", and noneOk stays true only if no entry has ok "true".
        val allOk = BooleanArray(1)
        allOk[0] = true
        val noneOk = BooleanArray(1)
        noneOk[0] = true
        val commentSpans = ArrayList<SpannableStringBuilder>() //заметки
        val colorSpans = ArrayList<ForegroundColorSpan>() //цвети (ок, нет)
        for (i in 0 until size) {
            // For name "Park" and comment "done", the prefix "Park - " is 7 characters long, so
            // the span runs from 7 to 11 and covers only the comment. The newline added to every
            // line but the last falls outside it.
            val stringToColor = "${nameList[i]} - "
            val start = stringToColor.length

            var line = stringToColor + commentList[i]

            if (i != size - 1) { //крайняя строка
                line += "\n"
            }

            val finish = commentList[i].length + start
            val commentSpan = SpannableStringBuilder(line)
            // ok is matched as text: "false" gives red and clears allOk, and "true" gives green
            // and clears noneOk.
            if (okList[i] == "false") {

                colorSpans.add(ForegroundColorSpan(Color.rgb(255, 92, 56)))
                allOk[0] = false
            } else if (okList[i] == "true") {

                colorSpans.add(ForegroundColorSpan(Color.rgb(66, 177, 110)))
                noneOk[0] = false
            }
            // Inclusive ends mean text later inserted at either edge of the comment would take the
            // same colour.
            commentSpan.setSpan(colorSpans[i], start, finish,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            commentSpans.add(commentSpan)
        }

        var result: Spanned = SpannableStringBuilder("")

        for (commentSpan in commentSpans) {
            // TextUtils.concat keeps the spans of each part, so the colours survive joining the
            // lines.
            result = TextUtils.concat(result, commentSpan) as Spanned
        }

        textErrorValidation.visibility = View.VISIBLE
        // The base text is black. Only the comment ranges carry red or green.
        textErrorValidation.setTextColor(Color.BLACK)
        textErrorValidation.text = result //Выдам сообщение
        tableLayout.visibility = View.VISIBLE

        buttonApply.visibility = View.GONE

        // For example, ok values true and false leave both flags false, so the last branch shows
        // both buttons.
        if (allOk[0]) { // Если все данные получены
            buttonBeginWork.visibility = View.VISIBLE
            buttonTryAgain.visibility = View.GONE
        } else if (noneOk[0]) { // Если ни один не получен
            buttonBeginWork.visibility = View.GONE
            buttonTryAgain.visibility = View.VISIBLE
        } else {
            buttonTryAgain.visibility = View.VISIBLE
            buttonBeginWork.visibility = View.VISIBLE
        }

        for (span in commentSpans) {
        }
    }

    private fun onRegistrationSuccess(response: JsonElement) {
        hideLoading()
        reportAppEvent("RegistrationSuccess")
        reportAppsFlyerEvent("af_contact_sent")
        reportFbEvent("fb_mobile_complete_registration")

        if (driverAutoRegistration) {
            reportAppsFlyerEvent("af_registration_complete")
            reportAppEvent("autoRegistrationSuccess")
            showCreatePinCodeScreen()
        } else {
            registrationSuccessScreen.show("Готово!", response.asJsonObject.get("text").asString, response.asJsonObject.get("url").asString, response.asJsonObject.get("urlText").asString, object : RegistrationSuccessScreen.ICallback {
                override fun Callback() {
                    showCreatePinCodeScreen()
                }
            })
        }
    }

    /**
     * Sends every current value and receives a new descriptor list. Each spinner is then rebound
     * to its new values, with the listener detached around setSelection(0) so the reset does not
     * re-enter onItemSelected and submit again. updateFields then applies visibility and server
     * values to all rows.
     */
    private fun submitChanges() {
        val fieldsJSON = createFieldsJson(fields, selectionFields, checkBoxFields, registrationFields)

        showLoading()
        TaxiApi.getRegistrationFields(fieldsJSON, object : ICallbackRegistrationFields {
            override fun Success(_fields: List<Field>, autoRegistration: Boolean) {
                registrationFields = _fields
                driverAutoRegistration = autoRegistration

                for (selectionField in selectionFields!!) {
                    // The new list is indexed by each row's old fieldIdx, so the server has to
                    // return the same count and order of fields for rows to keep their meaning.
                    val adapter = ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_item, _fields[selectionField.fieldIdx].values)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                    selectionField.spinner.adapter = adapter
                    selectionField.spinner.onItemSelectedListener = null
                    selectionField.spinner.setSelection(0)
                    selectionField.spinner.onItemSelectedListener = itemSelectedListener
                }

                updateFields(fields, selectionFields, checkBoxFields, registrationFields, itemSelectedListener)
                setCreateButtonEnabled(applyButtonStatus, buttonApply)

                hideLoading()
            }

            // On fail or error only the loading panel closes. The rows keep their state, and
            // lastValue already holds the new value, so the same change is not sent again by
            // itself.
            override fun fail(error: String) {
                hideLoading()
            }

            override fun error(throwable: Throwable) {
                hideLoading()
            }

        })
    }

    /**
     * Inflates a titled edit row, registers it in fields and adds it to the table. When any text
     * row loses focus, all text and date rows are checked: one submit follows if a submitOnChange
     * row differs from its lastValue.
     */
    private fun createTextFieldItem(field: Field, fieldIdx: Int): EditText {
        val root = LayoutInflater.from(activityContext).inflate(R.layout.requisite_item_edit, tableLayout, false)
        root.findViewById<TextView>(R.id.requisite_item_edit_title).text = field.title
        val editText = root.findViewById<EditText>(R.id.requisite_item_edit_value)
        // Single line with the Next action, so the keyboard moves on to the following field
        // instead of adding lines.
        editText.maxLines = 1
        editText.imeOptions = EditorInfo.IME_ACTION_NEXT
        editText.inputType = InputType.TYPE_CLASS_TEXT

        editText.addTextChangedListener(editFieldsWatcher)
        editText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    var needSubmit = false
                    for (field in fields) {
                        if (registrationFields[field.fieldIdx].submitOnChange) {
                            if (field.editText.text.toString().compareTo(field.lastValue) != 0) {
                                needSubmit = true
                            }
                        }
                        // lastValue is refreshed for every row, so an edit in a row without
                        // submitOnChange never triggers a later submit.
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

        // fieldIdx is the descriptor's position, which applyButtonStatus and updateFields use to
        // look up required, visible and value.
        fields.add(CreateRequisiteScreen.Field((field.title), root, editText, fieldIdx))

        // The referral row is recognised by comparing the descriptor id with a string resource,
        // not by its title.
        val referralFieldId = activityContext.resources
                .getString(R.string.verification_id_for_referral_edit_text_field)

        // The referral field is prefilled with the stored referrer
        if (field.id != null && field.id == referralFieldId) {
            // Reads the saved referrer from the app's private preferences. A missing key yields an
            // empty string.
            val preferences = activityContext.getSharedPreferences("jumper", Context.MODE_PRIVATE)
            val ref = preferences?.getString("referrer", "")
            // Also the field's value, which updateFields writes over the text once all rows exist
            field.value = ref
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
    /**
     * The name label starts empty and hidden until a file arrives, and applyButtonStatus treats an
     * empty label as not filled.
     */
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

    /**
     * Item 0 opens the document picker, item 1 the camera and item 2 cancels. Each choice carries
     * this row's fieldIdx so the result can be routed back.
     */
    private fun showPhotoSourceDialog(fieldIdx: Int) {
        val options = arrayOf("Загрузить из галереи", "Сделать фото", "Отмена")
        val builder = AlertDialog.Builder(hostActivity)
        builder.setTitle("Загрузить файл")
        builder.setItems(options) { dialog, item ->
            when (item) {
                // The picker's result comes back with request code REQUEST_FILE_CODE plus fieldIdx
                // and is handled in onActivityResultEvent.
                0 -> openFileIntent("*/*", arrayOf("image/*, application/*", "text/*", "message/*"), fieldIdx)
                1 -> chooseCamera(fieldIdx = fieldIdx)
                2 -> dialog.cancel()
            }
        }
        builder.show()
    }

    /**
     * Runs in a coroutine so askPermission can suspend until the user answers. A refusal throws
     * PermissionException, which ends the launch without opening the camera or showing a message.
     */
    private fun chooseCamera(fieldIdx: Int) = scope.launch {
        try {
            askPermission(
                hostActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

            // mPhotoFile must be set before the camera starts, since the result handler later
            // builds its uri from this field.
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

    /**
     * For example, the camera opened for field 5 returns with request code 109. The photo itself
     * is written to the file, not returned in the result intent.
     */
    private fun takePhotoFromCamera(fieldIdx: Int) {
        // FileProvider builds a content uri the camera app can write to. The authority passed here
        // must match the provider declared for the app, and onActivityResultEvent repeats it.
        val uri = FileProvider.getUriForFile(hostActivity, "ya.taksi.rabota.provider", mPhotoFile!!)

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Request code is the camera base code plus the field index
        hostActivity.startActivityForResult(intent, fieldIdx + REQUEST_CAMERA_CODE)
    }

    /**
     * Date rows are not focusable, so a tap opens a DatePickerDialog preset to 1 September 2001
     * (month 8 is zero-based). The chosen day is written as dd.MM.yyyy, and that text change
     * reaches editFieldsWatcher.
     */
    private fun createDateItem(field: Field, fieldIdx: Int): EditText {
        val root = LayoutInflater.from(activityContext).inflate(R.layout.requisite_item_edit, tableLayout, false)
        root.findViewById<TextView>(R.id.requisite_item_edit_title).text = field.title
        val editText = root.findViewById<EditText>(R.id.requisite_item_edit_value)
        editText.maxLines = 1

        editText.addTextChangedListener(editFieldsWatcher)
        editText.isClickable = true
        editText.isFocusable = false
        editText.isFocusableInTouchMode = false
        editText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val datePickerDialog = DatePickerDialog(activityContext, object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                        // SimpleDateFormat without a locale uses the device default. For example,
                        // 2016, 3, 20 gives 20.04.2016.
                        val text = SimpleDateFormat(DATE_PICKER_FORMAT).format(GregorianCalendar(year, monthOfYear, dayOfMonth).time)
                        editText.setText(text)
                    }
                }, 2001, 8, 1)
                datePickerDialog.show()
            }
        })
        if (field.placeholder != null) {
            editText.hint = field.placeholder
        }

        // Date rows share the fields list with text rows, so they count toward the required checks
        // and the JSON values in the same way.
        fields.add(CreateRequisiteScreen.Field((field.title), root, editText, fieldIdx))

        editText.setText("")

        tableLayout.addView(root)

        return editText
    }

    /**
     * Display-only row. It joins no list, so it has no value of its own and is never checked or
     * switched by updateFields.
     */
    private fun createHtmlFieldItem(field: Field) {
        val root = LayoutInflater.from(activityContext).inflate(R.layout.registration_item_html, tableLayout, false)
        val title = root.findViewById<HtmlTextView>(R.id.registration_item_html_title)

        // The image getter loads any images the HTML title refers to into this view.
        title.setHtml(field.title, HtmlHttpImageGetter(title))

        tableLayout.addView(root)
    }

    /**
     * Any checkbox change walks all checkboxes. The first submitOnChange box whose state differs
     * from its lastValue records the state and triggers one submit, just like the spinner
     * listener.
     */
    private fun createCheckboxFieldItem(field: Field, fieldIdx: Int) {
        val root = LayoutInflater.from(activityContext).inflate(R.layout.registration_item_checkbox, tableLayout, false)
        val checkbox = root.findViewById<CheckBox>(R.id.registration_checkbox)
        // The title is HTML, and LinkMovementMethod makes its links tappable inside the checkbox
        // text.
        checkbox.text = Html.fromHtml(field.title)
        checkbox.movementMethod = LinkMovementMethod.getInstance()
        checkbox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                for (checkboxField in checkBoxFields!!) {
                    if (registrationFields[checkboxField.fieldIdx].submitOnChange) {
                        if (checkboxField.checkBox.isChecked != checkboxField.lastValue) {
                            checkboxField.lastValue = checkboxField.checkBox.isChecked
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

    /**
     * Keeps one digit per slot. Input with non-digits or more than one digit is stripped to
     * digits, the first stays here, and the rest go to the next slot, whose own watcher repeats
     * the step.
     */
    inner class TextWatcherCode(
        private val code: EditText,
        private val nextCode: EditText?,
        private val hintView: TextView,
        private val hintText: String?,
        private val type: AuthorizeActivity.TextWatcherType
    ) : TextWatcher {
        private var newLen = 0

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            newLen = s.length

            var digits = s.toString()
            digits = digits.replace(Regex("[^0-9]"), "")
            // Pasting "1234" into slot 0 leaves "1" and writes "234" to slot 1. That slot keeps
            // "2" and passes "34" on, until slot 3 ends with "4". Digits past the last slot are
            // dropped.
            if (!digits.contentEquals(s) || digits.length > 1) {
                // The watcher removes itself while rewriting its own slot, so its setText does not
                // call it again.
                code.removeTextChangedListener(this)
                code.setText(digits.substring(0, 1))
                hintView.text = hintText
                hintView.setTextColor(
                    ContextCompat.getColor(
                        activityContext,
                        R.color.colorCodeHint
                    )
                )
                if (nextCode != null) {
                    nextCode.setText(digits.substring(1))
                    nextCode.requestFocus()
                    // The cursor goes after the digit when the next slot received one, and to
                    // position 0 when it received nothing.
                    nextCode.setSelection(if (nextCode.text.isEmpty()) 0 else 1)
                }
                code.addTextChangedListener(this)
            }
        }

        override fun afterTextChanged(editable: Editable) {
            // The code is sent once the last code slot has text. Typing the fourth digit calls
            // sendCode with all four slots joined.
            if (type === AuthorizeActivity.TextWatcherType.CODE && nextCode == null && code.text.isNotEmpty()) {
                setSendCodeButtonEnabled(true)
                sendCode()
            }
            // For PIN slots, any edit in any slot enables save.
            if (type === AuthorizeActivity.TextWatcherType.PIN_CREATE) {
                setCreatePINButtonEnabled(true)
            }
        }
    }

    /**
     * File picker row. fieldIdx points into registrationFields and is offset by the request-code
     * bases to route activity results.
     */
    class FileField(
        var name: String,
        private val viewParent: View,
        var requestFileName: TextView,
        var fieldIdx: Int
    ) {

        var lastValue: Uri? = null

        /**
         * True only when the descriptor is both visible and required.
         */
        fun isRequired(rFields: List<ApiResponseGetRegistrationFields.Field>): Boolean {
            return rFields[fieldIdx].visible && rFields[fieldIdx].required
        }

        /**
         * Called once a file is shown, so the choose button disappears and the row keeps its first
         * pick or capture.
         */
        fun hideAddBtn() {
            val btn = viewParent.findViewById<View>(R.id.button_requisite_create)
            btn.visibility = View.GONE
        }

        /**
         * Visibility is written only when it actually changes.
         */
        fun show() {
            if (viewParent.visibility != View.VISIBLE) viewParent.visibility = View.VISIBLE
        }

        fun hide() {
            if (viewParent.visibility != View.GONE) viewParent.visibility = View.GONE
        }
    }

    /**
     * Checkbox row. fieldIdx ties it to its descriptor for required, visible and value.
     */
    class CheckboxField(
        var name: String,
        private val viewParent: View,
        var checkBox: CheckBox,
        var fieldIdx: Int
    ) {

        /**
         * Starts as the box's state at creation, before updateFields applies any server value.
         */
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

        /**
         * Clears the table and all row lists, fetches the descriptors and builds one row per
         * descriptor in order, so fieldIdx equals list position. The screen becomes visible and
         * subscribes to EventBus before the request returns.
         */
        override fun show() {
            isCurrentScreenVisible = true
            // Очистить предыдущие поля
            tableLayout.removeAllViews()

            // Создание списков
            fields = ArrayList()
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
                    // Rows are created in descriptor order, so the table follows the server's
                    // order.
                    for (i in 0 until _fields.size) {
                        createFieldItem(_fields[i], i)
                    }
                    // Runs after every row exists. It sets each row's visibility and copies any
                    // descriptor value into the matching row.
                    updateFields(
                        fields,
                        selectionFields,
                        checkBoxFields,
                        registrationFields,
                        itemSelectedListener
                    )
                }

                // On fail or error the table stays empty and apply stays disabled.
                override fun fail(error: String) {
                    hideLoading()
                }

                override fun error(throwable: Throwable) {
                    hideLoading()
                }
            })

            screen.visibility = View.VISIBLE
            // Pairs with unregister in hide(). EventBus throws when the same subscriber registers
            // twice, so hide() must run before show() is called again.
            EventBus.getDefault().register(this)

        }

        /**
         * Hides the form and stops activity-result events. The row lists and descriptors are kept
         * until the next show().
         */
        override fun hide() {
            isCurrentScreenVisible = false
            screen.visibility = View.GONE

            EventBus.getDefault().unregister(this)
        }

        /**
         * Answers from the layout's visibility, so any code that hides the layout makes this
         * report false.
         */
        override fun isCurrentScreenVisible(): Boolean {
            return screen.visibility == View.VISIBLE
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onActivityResultEvent(event: ActivityResultEvent) {
            // Cancelled or failed results are ignored. MAIN mode delivers the event on the UI
            // thread, so the handler touches views directly.
            if (event.resultCode != Activity.RESULT_OK) {
                return
            }

            val resultData = event.data

            // A result without a picked uri means a camera capture, which writes to mPhotoFile
            // rather than returning data; a camera app may return a null intent or one without
            // data. Camera and picker codes overlap: 106 is the camera for field 2 and also the
            // picker for field 3. Only this check tells them apart.
            if (resultData == null || resultData.data == null && resultData.clipData == null) {
                // Camera results use request codes starting at 104
                val fileField = fileFields.find { (event.requestCode - REQUEST_CAMERA_CODE) == it.fieldIdx }

                // mPhotoFile must still hold the captured file. The same uri goes both to the row
                // label and to the view model.
                fileField?.let { fileFieldInfo ->
                    val photoURI: Uri = FileProvider.getUriForFile(hostActivity, "ya.taksi.rabota.provider", mPhotoFile!!)
                    setupFileView(photoURI, fileFieldInfo)
                    registrationViewModel.addNewResultToState(listOf(photoURI))
                }
                return
            }

            // File picker results use request codes starting at 103
            val fileField = fileFields.find { (event.requestCode - REQUEST_FILE_CODE) == it.fieldIdx }

            // A single pick returns data, and a multi-pick returns clipData, so three picked items
            // give three uris. The row label shows the first file's name, while all uris go to the
            // view model.
            fileField?.let { fileFieldInfo ->
                val uris = resultData.data?.let { listOf(it) }
                    ?: resultData.clipData?.let { clipData ->
                        val uriList: MutableList<Uri> = mutableListOf()
                        for (i: Int in 0 until clipData.itemCount) {
                            uriList.add(clipData.getItemAt(i).uri)
                        }
                        uriList.toList()
                    }

                setupFileView(uris?.first(), fileFieldInfo)
                registrationViewModel.addNewResultToState(uris ?: emptyList())
            }
        }

        /**
         * Writes the file name resolved by ImageUtil into the row's label and hides the choose
         * button. That non-empty label is what applyButtonStatus checks.
         */
        private fun setupFileView(fileUri: Uri?, fileField: FileField) {
            val fileName: String = ImageUtil.getFileName(fileUri, hostActivity)
            fileField.requestFileName.setText(fileName)
            fileField.requestFileName.visibility = View.VISIBLE
            fileField.hideAddBtn()
        }

        /**
         * Inflates a titled spinner row bound to the descriptor's values. Its SelectionField is
         * created after setSelection(0), so lastValue holds the first value, or "" for an empty
         * list.
         */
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
            spinner.setSelection(0)
            // lastValue already matches the first item, so the selection callback Android delivers
            // after layout finds no change and does not submit.
            spinner.onItemSelectedListener = itemSelectedListener

            selectionFields!!.add(SelectionField(field.title, rowView, spinner, fieldIdx))

            tableLayout.addView(rowView)
        }

    /**
     * Opens the document picker with multiple selection allowed. The result is tagged
     * REQUEST_FILE_CODE plus fieldIdx, so field 5 returns with 108.
     */
    private fun openFileIntent(
        mimeType: String,
        extraMimeTypes: Array<String>? = null, // Для установки дополнительных типов MIME, например, с помощью EXTRA_MIME_TYPES
        fieldIdx: Int
    ) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // With multiple selection the result may carry clipData instead of data, and
            // onActivityResultEvent handles both.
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
            fieldIdx + REQUEST_FILE_CODE
        )
    }

        /**
         * Dispatches on the descriptor type. An unknown type creates no row, and that descriptor
         * then has no row in any list.
         */
        private fun createFieldItem(
            field: ApiResponseGetRegistrationFields.Field,
            fieldIdx: Int
        ) {
            when (field.type) {
                "phone" -> {
                    // The phone row is also kept in textPhone and switched to the phone keyboard
                    // after creation.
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

    // SelectionField tracks a spinner bound to one registration field and the visibility of its parent view;
    // the companion builds sample registration field and response JSON.
    class SelectionField (
        var name:String,
        private val viewParent:View,
        var spinner:Spinner,
        var fieldIdx:Int) {
        /**
         * Last selection seen by the listeners, as text, or "" when nothing is selected.
         * onItemSelected compares against it to detect a change.
         */
        var lastValue:String = if(spinner.selectedItem == null) "" else spinner.selectedItem.toString()
        /**
         * True only when the descriptor is both visible and required.
         */
        fun isRequired(rFields: List<ApiResponseGetRegistrationFields.Field>) = rFields[fieldIdx].visible && rFields[fieldIdx].required

        fun show() {
            if(viewParent.visibility != View.VISIBLE)
                viewParent.visibility = View.VISIBLE
        }
        fun hide() {
            if(viewParent.visibility != View.GONE)
                viewParent.visibility = View.GONE
        }
    }

    /**
     * Shared helpers that take the row lists as parameters instead of reading screen state.
     */
    companion object {
        /**
         * Text format of both date pickers, for example 20.04.2016.
         */
        private const val DATE_PICKER_FORMAT = "dd.MM.yyyy"
        /**
         * Activity request codes are these bases plus a row's fieldIdx. onActivityResultEvent
         * subtracts them again to find the row.
         */
        const val REQUEST_FILE_CODE = 103
        const val REQUEST_CAMERA_CODE = 104

        /**
         * Sample descriptor payload in the shape this screen reads: each field has id, title, type
         * and, where relevant, placeholder, values, required, visible, submitOnChange and value.
         */
        fun createExample() = JSONObject("{\"driverAutoRegistration\":\"1\",\"fields\":[{\"id\":29,\"title\":\"Автоматическая регистрация водителей<\\/b>После правильного заполнения полей вы сразу сможете начать работу\",\"type\":\"html\",\"step\":1,\"appStep\":false},{\"id\":12,\"title\":\"Подключиться к Яндекс Такси\",\"type\":\"checkbox\",\"required\":false,\"visible\":true,\"submitOnChange\":true,\"value\":false,\"step\":1,\"appStep\":1},{\"id\":26,\"title\":\"Номер телефона\",\"type\":\"phone\",\"placeholder\":\"+79123456789\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":false},{\"id\":21,\"title\":\"Фамилия\",\"type\":\"text\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":22,\"title\":\"Имя\",\"type\":\"text\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":23,\"title\":\"Отчество\",\"type\":\"text\",\"required\":false,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":2,\"title\":\"Город\",\"type\":\"text\",\"placeholder\":\"Москва\",\"required\":true,\"visible\":true,\"submitOnChange\":true,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":24,\"title\":\"Серия прав\",\"type\":\"text\",\"placeholder\":\"24НВ\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":25,\"title\":\"Номер прав\",\"type\":\"text\",\"placeholder\":\"123456\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":4,\"title\":\"Дата выдачи прав\",\"type\":\"date\",\"placeholder\":\"20.04.2016\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":16,\"title\":\"Права действительны до\",\"type\":\"date\",\"placeholder\":\"20.03.2020\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":17,\"title\":\"Страна выдачи прав\",\"type\":\"select\",\"values\":[\"Россия\",\"Азербайджан\",\"Армения\",\"Беларусь\",\"Грузия\",\"Казахстан\",\"Киргизия\",\"Латвия\",\"Литва\",\"Молдавия\",\"Сербия\",\"Таджикистан\",\"Узбекистан\",\"Украина\",\"Эстония\"],\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":5,\"title\":\"Марка авто\",\"type\":\"select\",\"values\":[\"\",\"AC\",\"ACURA\",\"ADLER\",\"ALFA ROMEO\",\"ALPINA\",\"ALPINE\",\"AM GENERAL\",\"AMC\",\"ARIEL\",\"ARO\",\"ASIA\",\"ASTON MARTIN\",\"AUDI\",\"AUSTIN\",\"AUTOBIANCHI\",\"BAJAJ\",\"BALTIJAS DZIPS\",\"BATMOBILE\",\"BEIJING\",\"BENTLEY\",\"BERTONE\",\"BILENKIN\",\"BITTER\",\"BMW\",\"BORGWARD\",\"BRABUS\",\"BRILLIANCE\",\"BRISTOL\",\"BUFORI\",\"BUGATTI\",\"BUICK\",\"BYD\",\"BYVIN\",\"CADILLAC\",\"CALLAWAY\",\"CARBODIES\",\"CATERHAM\",\"CHANGAN\",\"CHANGFENG\",\"CHERY\",\"CHEVROLET\",\"CHRYSLER\",\"CITROEN\",\"CIZETA\",\"COGGIOLA\",\"DACIA\",\"DADI\",\"DAEWOO\",\"DAIHATSU\",\"DAIMLER\",\"DATSUN\",\"DE TOMASO\",\"DELAGE\",\"DELOREAN\",\"DERWAYS\",\"DESOTO\",\"DODGE\",\"DONGFENG\",\"DONINVEST\",\"DONKERVOORT\",\"DS\",\"E-CAR\",\"EAGLE\",\"EAGLE CARS\",\"ECOMOTORS\",\"EXCALIBUR\",\"FAW\",\"FERRARI\",\"FIAT\",\"FISKER\",\"FORD\",\"FOTON\",\"FSO\",\"FUQI\",\"GEELY\",\"GENESIS\",\"GEO\",\"GMC\",\"GONOW\",\"GORDON\",\"GP\",\"GREAT WALL\",\"HAFEI\",\"HAIMA\",\"HANOMAG\",\"HAVAL\",\"HAWTAI\",\"HINDUSTAN\",\"HISPANO-SUIZA\",\"HOLDEN\",\"HONDA\",\"HORCH\",\"HUANGHAI\",\"HUDSON\",\"HUMMER\",\"HYUNDAI\",\"INFINITI\",\"INNOCENTI\",\"INVICTA\",\"IRAN KHODRO\",\"ISDERA\",\"ISUZU\",\"JAC\",\"JAGUAR\",\"JEEP\",\"JENSEN\",\"JINBEI\",\"JMC\",\"KIA\",\"KOENIGSEGG\",\"KTM AG\",\"LADA (ВАЗ)\",\"LAMBORGHINI\",\"LANCIA\",\"LAND ROVER\",\"LANDWIND\",\"LEXUS\",\"LIEBAO MOTOR\",\"LIFAN\",\"LINCOLN\",\"LOTUS\",\"LTI\",\"LUXGEN\",\"MAHINDRA\",\"MARCOS\",\"MARLIN\",\"MARUSSIA\",\"MARUTI\",\"MASERATI\",\"MAYBACH\",\"MAZDA\",\"MCLAREN\",\"MEGA\",\"MERCEDES-BENZ\",\"MERCURY\",\"METROCAB\",\"MG\",\"MICROCAR\",\"MINELLI\",\"MINI\",\"MITSUBISHI\",\"MITSUOKA\",\"MORGAN\",\"MORRIS\",\"NISSAN\",\"NOBLE\",\"OLDSMOBILE\",\"OPEL\",\"OSCA\",\"PACKARD\",\"PAGANI\",\"PANOZ\",\"PERODUA\",\"PEUGEOT\",\"PGO\",\"PIAGGIO\",\"PLYMOUTH\",\"PONTIAC\",\"PORSCHE\",\"PREMIER\",\"PROTON\",\"PUCH\",\"PUMA\",\"QOROS\",\"QVALE\",\"RAVON\",\"RELIANT\",\"RENAISSANCE\",\"RENAULT\",\"RENAULT SAMSUNG\",\"REZVANI\",\"RIMAC\",\"ROLLS-ROYCE\",\"RONART\",\"ROVER\",\"SAAB\",\"SALEEN\",\"SANTANA\",\"SATURN\",\"SCION\",\"SEAT\",\"SHANGHAI MAPLE\",\"SHUANGHUAN\",\"SKODA\",\"SMART\",\"SOUEAST\",\"SPECTRE\",\"SPYKER\",\"SSANGYONG\",\"STEYR\",\"SUBARU\",\"SUZUKI\",\"TALBOT\",\"TATA\",\"TATRA\",\"TAZZARI\",\"TESLA\",\"THINK\",\"TIANMA\",\"TIANYE\",\"TOFAS\",\"TOYOTA\",\"TRABANT\",\"TRAMONTANA\",\"TRIUMPH\",\"TVR\",\"ULTIMA\",\"VAUXHALL\",\"VECTOR\",\"VENTURI\",\"VOLKSWAGEN\",\"VOLVO\",\"VORTEX\",\"W MOTORS\",\"WANDERER\",\"WARTBURG\",\"WESTFIELD\",\"WIESMANN\",\"WILLYS\",\"XIN KAI\",\"ZASTAVA\",\"ZENOS\",\"ZENVO\",\"ZIBAR\",\"ZOTYE\",\"ZX\",\"Ё-МОБИЛЬ\",\"АВТОКАМ\",\"БРОНТО\",\"ГАЗ\",\"ЗАЗ\",\"ЗИЛ\",\"ЗИС\",\"ИЖ\",\"КАНОНИР\",\"КОМБАТ\",\"ЛУАЗ\",\"МОСКВИЧ\",\"СМЗ\",\"ТАГАЗ\",\"УАЗ\",\"ЭКСКЛЮЗИВ\"],\"required\":true,\"visible\":true,\"submitOnChange\":true,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":6,\"title\":\"Модель авто\",\"type\":\"select\",\"values\":[],\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":7,\"title\":\"Цвет авто\",\"type\":\"select\",\"values\":[\"Бежевый\",\"Белый\",\"Голубой\",\"Желтый\",\"Зеленый\",\"Коричневый\",\"Красный\",\"Оранжевый\",\"Розовый\",\"Серый\",\"Синий\",\"Фиолетовый\",\"Черный\"],\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":8,\"title\":\"Год выпуска авто\",\"type\":\"select\",\"values\":[\"2019\",\"2018\",\"2017\",\"2016\",\"2015\",\"2014\",\"2013\",\"2012\",\"2011\",\"2010\",\"2009\",\"2008\",\"2007\",\"2006\",\"2005\",\"2004\",\"2003\",\"2002\",\"2001\",\"2000\",\"1999\",\"1998\",\"1997\",\"1996\",\"1995\",\"1994\",\"1993\",\"1992\",\"1991\",\"1990\"],\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":9,\"title\":\"Гос.номер авто\",\"type\":\"text\",\"placeholder\":\"А 401 ЕХ 199\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":28,\"title\":\"№ Разрешения\",\"type\":\"text\",\"placeholder\":\"11233 МСК 011223\",\"required\":false,\"visible\":false,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":37,\"title\":\"VIN\",\"type\":\"text\",\"placeholder\":\"XW8ED45J7DK000000\",\"required\":false,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":38,\"title\":\"Серия\\/номер СТС\",\"type\":\"text\",\"placeholder\":\"12 AB 123456\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":20,\"title\":\"Код приглашения от друга (если есть)\",\"type\":\"text\",\"required\":false,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":2}]}")
        /**
         * Sample registration result in the shape registrationSuccessAutoRegTrue parses:
         * autoRegResult maps keys to objects with name, ok and comment.
         */
        fun createExampleResponse() = JSONObject("{\n  \"autoReg\": false,\n" +
                "  \"autoRegResult\": {\n" +
                "    \"64\": {\n" +
                "      \"name\": \"Яндекс Такси\",\n" +
                "      \"ok\": true,\n" +
                "      \"comment\": \"вы уже зарегистрированы в этом парке\"\n" +
                "    },\n" +
                "    \"72\": {\n" +
                "      \"name\": \"Google Такси\",\n" +
                "      \"ok\": false,\n" +
                "      \"comment\": \"попробуйте ещё раз\"\n" +
                "    }," +
                "    \"25\": {\n" +
                "      \"name\": \"Bolt Такси\",\n" +
                "      \"ok\": true,\n" +
                "      \"comment\": \"быстрее работать\"\n" +
                "    },\n" +
                "    \"684\": {\n" +
                "      \"name\": \"Gett Такси\",\n" +
                "      \"ok\": false,\n" +
                "      \"comment\": \"регистрация прошла с ошибкой\"\n" +
                "    }\n" +
                "  },\n" +
                "  \"comment\": \"test comment\"\n" +
                "}")

        /**
         * Errors from the input method manager are caught and ignored, so this call does not throw
         * from there.
         */
        fun hideKeyboard(activity: Activity) {
            val imm: InputMethodManager =
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            //Find the currently focused view, so we can grab the correct window token from it.
            var view: View = activity.currentFocus ?: View(activity)
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            imm.apply {
                try {
                    hideSoftInputFromWindow(view.windowToken, 0)
                }catch (e: Exception) {
                }
            }
        }

        /**
         * Matches rows by exact title, searching text and date rows first, then checkboxes, then
         * spinners, and returns the first hit. A checkbox gives "1" or "0", a spinner with no
         * selection gives "", and no match gives null. Two rows with the same title both receive
         * the first row's value.
         */
        private fun getValueForTitle(
            title: String,
            fields: List<CreateRequisiteScreen.Field>,
            selectionFields: List<SelectionField>?,
            checkBoxFields: List<CheckboxField>?,
            registrationFields: List<ApiResponseGetRegistrationFields.Field>
        ): String? {
            for (i in fields.indices) {
                if (fields[i].name.compareTo(title) == 0) {
                    return fields[i].editText.text.toString()
                }
            }
            for (i in checkBoxFields!!.indices) {
                if (checkBoxFields[i].name.compareTo(title) == 0) {
                    return if (checkBoxFields[i].checkBox.isChecked) "1" else "0"
                }
            }
            for (i in selectionFields!!.indices) {
                if (selectionFields[i].name.compareTo(title) == 0) {
                    return selectionFields[i].spinner.selectedItem?.toString() ?: ""
                }
            }
            return null
        }

        /**
         * Builds the same id, title and value entries as createFieldsJson, but with Gson, and
         * returns the array as text.
         */
        fun createFieldsJsonArray(
            fields: List<CreateRequisiteScreen.Field>,
            selectionFields: List<SelectionField>?,
            checkBoxFields: List<CheckboxField>?,
            registrationFields: List<ApiResponseGetRegistrationFields.Field>
        ): String {
            val jArray = JsonArray()
            for (i in registrationFields.indices) {
                try {
                    val title = registrationFields[i].title
                    getValueForTitle(
                        title,
                        fields,
                        selectionFields,
                        checkBoxFields,
                        registrationFields
                    )?.let { value ->
                        val jGroup = JsonObject()
                        jGroup.addProperty("id", registrationFields[i].id)
                        jGroup.addProperty("title", registrationFields[i].title)
                        jGroup.addProperty("value", value)
                        jArray.add(jGroup)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            jArray.toString()
            return jArray.toString()
        }

        /**
         * Returns one object with id, title and value per descriptor whose title matches a row, in
         * descriptor order. Descriptors with no matching row are left out.
         */
        fun createFieldsJson(
            fields: List<CreateRequisiteScreen.Field>,
            selectionFields: List<SelectionField>?,
            checkBoxFields: List<CheckboxField>?,
            registrationFields: List<ApiResponseGetRegistrationFields.Field>
        ): JSONArray {
            val jArray = JSONArray()
            for (i in registrationFields.indices) {
                // A fresh object is made for every descriptor but added only when a value was
                // found.
                val jGroup = JSONObject()
                try {
                    val title = registrationFields[i].title
                    getValueForTitle(
                        title,
                        fields,
                        selectionFields,
                        checkBoxFields,
                        registrationFields
                    )?.let { value ->
                        jGroup.put("id", registrationFields[i].id)
                        jGroup.put("title", registrationFields[i].title)
                        jGroup.put("value", value)
                        jArray.put(jGroup)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return jArray
        }

        /**
         * Disabled is shown at alpha 0.3 and enabled at 1.
         */
        fun setCreateButtonEnabled(state: Boolean, buttonApply: Button) {
            buttonApply.isEnabled = state
            if (state) {
                buttonApply.alpha = 1f
            } else {
                buttonApply.setAlpha(0.3f)
            }
        }

        /**
         * Pushes server state onto the existing rows: visibility comes from visible, and a
         * non-null value replaces the text, spinner selection or checkbox state only when it
         * differs from what is shown.
         */
        fun updateFields(
            fields: List<CreateRequisiteScreen.Field>,
            selectionFields: List<SelectionField>?,
            checkBoxFields: List<CheckboxField>?,
            registrationFields: List<ApiResponseGetRegistrationFields.Field>,
            listener: AdapterView.OnItemSelectedListener?
        ) {
            for (i in fields.indices) {
                val field = fields[i]
                if (registrationFields[field.fieldIdx].visible) {
                    field.show()
                } else {
                    field.hide()
                }
                val systemField = registrationFields[field.fieldIdx]
                if (systemField.value != null) {
                    if (systemField.value!!.compareTo(field.editText.text.toString()) != 0) {
                        field.editText.setText(systemField.value)
                    }
                }
            }
            for (i in selectionFields!!.indices) {
                val field = selectionFields[i]
                if (registrationFields[field.fieldIdx].visible) {
                    field.show()
                } else {
                    field.hide()
                }
                // Spinners are synced only when a listener is passed, because it has to be
                // detached and then reattached around setSelection.
                listener?.let {
                    val systemField = registrationFields[field.fieldIdx]
                    if (field.spinner.selectedItem != null) {
                        val curVal = field.spinner.selectedItem.toString()
                        // The descriptor value is read with !!, so a spinner row whose current
                        // selection differs needs a non-null value in its descriptor.
                        if (curVal.compareTo(systemField.value!!) != 0) {
                            // Detach the listener so the programmatic selection does not trigger it
                            field.spinner.onItemSelectedListener = null
                            // An empty value selects item 0. Otherwise the first case-insensitive
                            // match is selected, so "white" selects "White". No match also falls
                            // back to 0.
                            if (systemField.value!!.isEmpty()) {
                                field.spinner.setSelection(0)
                            } else {
                                val index = getIndexInSpinner(field.spinner, systemField.value!!)
                                field.spinner.setSelection(index)
                            }
                            field.spinner.onItemSelectedListener = it
                        }
                    }
                }
            }
            for (i in checkBoxFields!!.indices) {
                val field = checkBoxFields[i]
                if (registrationFields[field.fieldIdx].visible) {
                    field.show()
                } else {
                    field.hide()
                }
                val systemField = registrationFields[field.fieldIdx]
                if (systemField.value != null) {
                    // Only "true" or "1" checks the box. Any other non-null value, such as "false"
                    // or "0", clears it.
                    val newState =
                        systemField.value!!.compareTo("true") == 0 || systemField.value!!.compareTo("1") == 0
                    if (newState != field.checkBox.isChecked) {
                        field.checkBox.isChecked =
                            systemField.value!!.compareTo("true") == 0 || systemField.value!!.compareTo(
                                "1"
                            ) == 0
                    }
                }
            }
        }

        /**
         * Compares each item's text ignoring case and returns the first matching position, or 0
         * when nothing matches or the spinner is empty.
         */
        private fun getIndexInSpinner(spinner: Spinner, myString: String): Int {
            for (i in 0 until spinner.count) {
                if (spinner.getItemAtPosition(i).toString().equals(myString, ignoreCase = true)) {
                    return i
                }
            }
            return 0
        }
    }
}
