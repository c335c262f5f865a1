package cards.baranka.presentation.screens.registration

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import cards.baranka.R
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.activities.WelcomeActivity
import cards.baranka.presentation.custom_views.CodeEditText
import cards.baranka.presentation.screens.CreateRequisiteScreen
import cards.baranka.presentation.screens.Screen
import cards.baranka.presentation.utils.AnimUtil

class RegistrationScreen : Screen() {

    private var sendCodeProgress: ProgressBar? = null
    private var buttonCodeResend: Button? = null
    internal var driverAutoRegistration: Boolean = false
    private var buttonPinCodeSave: Button? = null
    internal lateinit var registrationFields: List<ApiResponseGetRegistrationFields.Field>
    private var hostActivity: FragmentActivity
    private val loadingAlphaAnim: ValueAnimator.AnimatorUpdateListener

    private var inputCodeScreen: RelativeLayout? = null
    val editTextsCode = arrayOfNulls<CodeEditText>(4)
    private var inputCodeHint: TextView? = null
    private val editTextCodeTouchListener: View.OnTouchListener
    private val textCodeActionListener: TextView.OnEditorActionListener

    private var selectionFields: List<SelectionField>? = null

    var checkBoxFields: List<CheckboxField>? = null

    protected lateinit var fields:List<CreateRequisiteScreen.Field>
    protected lateinit var fileFields: List<FileField>

    internal val activityContext: Context

    internal var screen: RelativeLayout

    internal lateinit var textPhone: EditText

    internal var date: DatePickerDialog.OnDateSetListener

    // True only when every required field of each kind has a value.
    private val applyButtonStatus: Boolean
        get() {
            for (field in fields) {
                if (field.isRequired(registrationFields))
                    if (field.editText.text.isEmpty()) return false
            }
            // checkBoxFields and selectionFields must be assigned before this is read, or the !!
            // throws.
            for (field in checkBoxFields!!) {
                if (field.isRequired(registrationFields))
                    if (!field.checkBox.isChecked) return false
            }
            for (field in selectionFields!!) {
                // A spinner with no adapter counts as empty, and a required selection passes once
                // its list holds any item, whatever is chosen.
                val itemsCount = if (field.spinner.adapter != null) field.spinner.adapter.count else 0
                if (field.isRequired(registrationFields))
                    if (itemsCount == 0)
                        return false
            }
            for (field in fileFields) {
                if (field.isRequired(registrationFields))
                    if (field.requestFileName.isEmpty()) return false
            }
            return true
        }

    private fun showLoading() {
        // The view is expanded first so the 250 ms fade from 0 to 1 has something visible to fade
        // in.
        loadingExpandable.setExpansion(1f)
        val animator = ValueAnimator.ofFloat(0f, 1f)
        AnimUtil.animate(animator, 250, loadingAlphaAnim)
    }

    internal fun hideLoading() {
        val animator = ValueAnimator.ofFloat(1f, 0f)
        // Collapsing waits for the fade-out to end, so the view stays in place while its alpha
        // drops from 1 to 0.
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                loadingExpandable.setExpansion(0f)
            }
        })
        AnimUtil.animate(animator, 250, loadingAlphaAnim)
    }

    internal fun logout() {
        hideKeyboard()
        // The stored phone is cleared before WelcomeActivity starts.
        UserInfo.phone = null
        val imm = activityContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(screen.windowToken, 0)
        val intent = Intent(activityContext, WelcomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        activityContext.startActivity(intent)
    }

    private fun setCreatePINButtonEnabled(isEnabled: Boolean) {
        buttonPinCodeSave!!.isEnabled = isEnabled
        // The disabled state is shown at quarter opacity.
        if (isEnabled) buttonPinCodeSave!!.alpha = 1f
        else buttonPinCodeSave!!.alpha = 0.25f
    }

    private fun initializeInputCodeScreen() {
        inputCodeScreen = hostActivity.findViewById(R.id.code_input_screen)
        // The order of the four digit fields matters: the watchers below link index i to i+1 and
        // i-1.
        editTextsCode[0] = hostActivity.findViewById(R.id.code_num_1)
        editTextsCode[1] = hostActivity.findViewById(R.id.code_num_2)
        editTextsCode[2] = hostActivity.findViewById(R.id.code_num_3)
        editTextsCode[3] = hostActivity.findViewById(R.id.code_num_4)

        for (i in 0..3) {
            editTextsCode[i]!!.setOnEditorActionListener(textCodeActionListener)
            editTextsCode[i]!!.setOnTouchListener(editTextCodeTouchListener)
            // mutate() gives each field its own drawable state, so the underline tint does not
            // spread to other views sharing that background.
            editTextsCode[i]!!.background.mutate().setColorFilter(hostActivity.resources.getColor(R.color.colorCodeUnderline), PorterDuff.Mode.SRC_ATOP)
        }

        editTextsCode[0]!!.setOnEditorActionListener(textCodeActionListener)
        editTextsCode[1]!!.setOnEditorActionListener(textCodeActionListener)
        editTextsCode[2]!!.setOnEditorActionListener(textCodeActionListener)
        editTextsCode[3]!!.setOnEditorActionListener(textCodeActionListener)

        inputCodeHint = hostActivity.findViewById(R.id.code_hint)

        // Each digit's watcher is given the following field and each backspace callback the
        // preceding one. The ends get null, so the chain stops at the first and fourth digit.
        editTextsCode[0]!!.addTextChangedListener(TextWatcherCode(editTextsCode[0]!!, editTextsCode[1], inputCodeHint!!, "Введите код из смс", AuthorizeActivity.TextWatcherType.CODE))
        editTextsCode[0]!!.setEmptyBackspaceCallback(AuthorizeActivity.EditTextBackspaceWatcher(null))

        editTextsCode[1]!!.addTextChangedListener(TextWatcherCode(editTextsCode[1]!!, editTextsCode[2], inputCodeHint!!, "Введите код из смс", AuthorizeActivity.TextWatcherType.CODE))
        editTextsCode[1]!!.setEmptyBackspaceCallback(AuthorizeActivity.EditTextBackspaceWatcher(editTextsCode[0]))

        editTextsCode[2]!!.addTextChangedListener(TextWatcherCode(editTextsCode[2]!!, editTextsCode[3], inputCodeHint!!, "Введите код из смс", AuthorizeActivity.TextWatcherType.CODE))
        editTextsCode[2]!!.setEmptyBackspaceCallback(AuthorizeActivity.EditTextBackspaceWatcher(editTextsCode[1]))

        editTextsCode[3]!!.addTextChangedListener(TextWatcherCode(editTextsCode[3]!!, null, inputCodeHint!!, "Введите код из смс", AuthorizeActivity.TextWatcherType.CODE))
        editTextsCode[3]!!.setEmptyBackspaceCallback(AuthorizeActivity.EditTextBackspaceWatcher(editTextsCode[2]))

        (hostActivity.findViewById<View>(R.id.button_code_back) as ImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideInputCodeScreen()
            }

        })
        buttonCodeResend = hostActivity.findViewById<View>(R.id.button_send_code) as Button
        buttonCodeResend!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Resending repeats the registration request with the phone text as it is now. It
                // then resets the hint, the resend button and the entered digits.
                TaxiApi.userRegister(textPhone.text.toString(), UserInfo.deviceId, UserRegisterCallback(), 0)
                inputCodeHint!!.text = "Код повторно отправлен"
                inputCodeHint!!.setTextColor(ContextCompat.getColor(activityContext, R.color.colorCodeHint))
                refreshResendCodeButton()
                clearCodeInput()
            }
        })
        sendCodeProgress = hostActivity.findViewById(R.id.send_code_progress)
        sendCodeProgress!!.alpha = 0f
        // The progress bar keeps its measured width but gets zero height, so it takes no vertical
        // space. measuredWidth is 0 if the view has not been measured yet.
        val size = sendCodeProgress!!.measuredWidth
        sendCodeProgress!!.layoutParams = LinearLayout.LayoutParams(size, 0)
        sendCodeProgress!!.isEnabled = false

        val buttonSend = hostActivity.findViewById<Button>(R.id.button_send)
    }

}
