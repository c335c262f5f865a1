package cards.baranka.presentation.screens.registration

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackParks
import cards.baranka.data.callbacks.ICallbackUserRegister
import cards.baranka.data.callbacks.ICallbackValidateRegistration
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields
import cards.baranka.data.dataModels.ApiResponseRegistrationGetAutoReg
import cards.baranka.data.dataModels.ClientPark
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.analytics.reportAppEvent
import cards.baranka.framework.analytics.reportFbEvent
import cards.baranka.framework.arch.handleError
import cards.baranka.framework.arch.showSystemMessage
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.custom_views.CodeEditText
import cards.baranka.presentation.screens.CreateRequisiteScreen
import cards.baranka.presentation.screens.RegistrationSuccessScreen
import cards.baranka.presentation.screens.Screen
import cards.baranka.presentation.utils.AnimUtil
import com.google.gson.JsonElement
import java.util.ArrayList
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class RegistrationScreen : Screen() {

    lateinit var activityContext: Context
    lateinit var hostActivity: FragmentActivity

    private lateinit var screen: RelativeLayout //регистрация экран
    private var driverAutoRegistration = false

    lateinit var checkBoxFields: List<CheckboxField>
    lateinit var selectionFields: List<SelectionField>
    protected lateinit var fields: List<CreateRequisiteScreen.Field>
    lateinit var registrationFields: List<ApiResponseGetRegistrationFields.Field>

    lateinit var textPhone: EditText

    private var clientParks: List<ClientPark>? = null

    var inputCodeScreen: RelativeLayout? = null
    var inputCodeHint: TextView? = null
    val editTextsCode: Array<CodeEditText?> = arrayOfNulls(4)
    private var buttonCodeResend: Button? = null

    private var codeSendInProgress = false
    private var failedCodeSendAttempts = 0

    private var sendCodeButton15SecondsPassed = false

    private var sendCodeProgress: ProgressBar? = null
    private lateinit var sendCodeProgressPaddingAnim: ValueAnimator.AnimatorUpdateListener
    private lateinit var sendCodeButtonAlphaAnim: ValueAnimator.AnimatorUpdateListener
    private lateinit var sendCodeProgressAlphaAnim: ValueAnimator.AnimatorUpdateListener
    internal lateinit var inputCodeScreenAlphaAnim: ValueAnimator.AnimatorUpdateListener
    private lateinit var sendCodeButtonDelay: Runnable
    internal lateinit var handler: Handler

    lateinit var textErrorValidation: TextView
    private lateinit var tableLayout: TableLayout

    private fun hideSendCodeProgress() {
        // The resend button is enabled once three attempts have failed or the 15-second flag is
        // set. Otherwise it stays disabled and dimmed to alpha 0.25.
        val buttonEnabledPredicate = failedCodeSendAttempts > 2 || sendCodeButton15SecondsPassed
        setSendCodeButtonEnabled(buttonEnabledPredicate)
        AnimUtil.animate(ValueAnimator.ofFloat(1f, 0f), 250, sendCodeProgressAlphaAnim)
        // This undoes the slide from showSendCodeProgress by animating the top padding from its
        // current value, about -66dp in pixels, back to 0.
        AnimUtil.animate(ValueAnimator.ofInt(sendCodeProgress!!.paddingTop, 0), 250, sendCodeProgressPaddingAnim)
        // The button fades back to the alpha that setSendCodeButtonEnabled just gave it, either 1
        // or 0.25.
        AnimUtil.animate(ValueAnimator.ofFloat(0f, buttonCodeResend!!.alpha), 250, sendCodeButtonAlphaAnim)
    }

    /**
     * On the third failure the count becomes 3, which is more than 2. Resend is then enabled
     * early, and the pending 15-second delay is removed so it does not fire later.
     */
    private fun codeSendAttemptFailed() {
        failedCodeSendAttempts++
        if (failedCodeSendAttempts > 2 || sendCodeButton15SecondsPassed) {
            handler.removeCallbacks(sendCodeButtonDelay)
            setSendCodeButtonEnabled(true)
        }
    }

    private fun sendCode() {
        // This blocks a second submit while one is running. The flag is cleared only in Success or
        // in showError.
        if (codeSendInProgress)
            return

        codeSendInProgress = true
        // The four slots are joined in order. An empty slot adds nothing, so the code can come out
        // shorter than four characters.
        val code = String.format("%s%s%s%s",
            editTextsCode[0]!!.text,
            editTextsCode[1]!!.text,
            editTextsCode[2]!!.text,
            editTextsCode[3]!!.text)
        // Every non-digit is removed, so "+7 (900) 123-45-67" becomes "79001234567".
        val telepnoneNumber = Regex("[^0-9]").replace(textPhone.text.toString(), "")

        hideKeyboard()

        TaxiApi.userConfirm(telepnoneNumber,
            UserInfo.deviceId, code, object : ICallbackUserRegister {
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

                    // Only the exact message "timeout" is replaced. Any other text is shown as it
                    // is.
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

        // The progress starts right after the request is issued. The fail and error paths undo it
        // through hideSendCodeProgress.
        showSendCodeProgress()
    }

    private fun showSendCodeProgress() {
        sendCodeProgress!!.isEnabled = true

        // The spinner is a 48dp square. Its padding moves to -66dp while the button fades out, so
        // the spinner takes the button's place.
        val minSize = dpToPx(48f).toInt()
        sendCodeProgress!!.layoutParams = LinearLayout.LayoutParams(minSize, minSize)
        AnimUtil.animate(ValueAnimator.ofFloat(0f, 1f), 250, sendCodeProgressAlphaAnim)
        AnimUtil.animate(ValueAnimator.ofInt(0, dpToPx(-66f).toInt()), 250, sendCodeProgressPaddingAnim)
        AnimUtil.animate(ValueAnimator.ofFloat(1f, 0f), 250, sendCodeButtonAlphaAnim)
    }

    private fun hideInputCodeScreen() {
        screen.visibility = View.VISIBLE

        // The views are disabled at once so they take no input during the 250 ms fade. GONE is set
        // only when the animation ends.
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

    private fun clearCodeInput() {
        // After the slots are emptied, focus is requested now and again after 100 ms. The second
        // call returns early if a slot already has focus.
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

    fun showInputCodeScreen() {
        screen.visibility = View.GONE

        // Fade the code entry screen in after the registration form is hidden
        handler.postDelayed({
            inputCodeScreen!!.visibility = View.VISIBLE
            // Views are enabled only after the screen is visible again, which reverses
            // hideInputCodeScreen.
            AuthorizeActivity.recSetEnabled(inputCodeScreen!!, true)
            AnimUtil.animate(ValueAnimator.ofFloat(0f, 1f), 250, inputCodeScreenAlphaAnim)
            focusLastCodeSlot()
        }, 100)
    }

    fun refreshResendCodeButton() {
        // This resets the failure count and the 15-second flag. The old delay is removed before a
        // new one is posted, so only one 15000 ms delay is pending.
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
     * This goes to the first empty slot in index order and shows the soft keyboard for it. If all
     * four slots are filled, nothing happens.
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

    private fun applyRegistration() {
        // The button is enabled again only by showDialog on the non-success paths. After a
        // successful validation it stays disabled.
        getButtonApply().isEnabled = false
        textErrorValidation.text = ""
        textErrorValidation.visibility = View.GONE

        hideKeyboard()
        val fieldsResultAsJsonObject = Companion.createFieldsJson(
            fields, selectionFields,
            checkBoxFields, registrationFields)

        // ANDROID_ID is stored before validation because userConfirm and getClientParks later send
        // UserInfo.deviceId.
        UserInfo.deviceId = Settings.Secure.getString(hostActivity.contentResolver, Settings.Secure.ANDROID_ID)
        TaxiApi.validateRegistration(fieldsResultAsJsonObject, object: ICallbackValidateRegistration {
            override fun Success(isSuccess: Boolean) {
                if (isSuccess)
                    processRegistration()//регистрация прошла успешно
                else
                    showDialog("Неизвестная ошибка")
            }

            override fun Fail(error: String?) {
                if (error?.isNotEmpty() == true)
                    showDialog(error)
                else
                    textErrorValidation.visibility = View.GONE
            }

            // Field names are joined without a separator, so ["name","phone"] gives "namephone".
            override fun validationError(fields: List<String>) {//неправильно введены данные
                textErrorValidation.visibility = View.GONE
                if (fields.isEmpty())
                    showDialog("Ошибка при заполнении формы регистрации!")
                else {
                    val fieldsResult = java.lang.StringBuilder()
                    for (f in fields)
                        fieldsResult.append(f)
                    showDialog("Значение полей $fieldsResult некорректно")
                }
            }

            override fun error(value: Throwable?) {
                if (value?.localizedMessage?.isNotEmpty() == true)
                    showDialog("Ошибка сервера: ${value.localizedMessage}")
                else
                    showDialog("Ошибка сервера")
            }

            private fun showDialog(err: String) {
                // Views are updated through the main looper, so this works whatever thread the
                // callback runs on.
                Handler(Looper.getMainLooper()).post {
                    getButtonApply().isEnabled = true
                    textErrorValidation.visibility = View.VISIBLE
                    textErrorValidation.text = err
                }
            }
        })
    }

    private fun getClientParks(phone: String) {
        // Parks are requested only once. A cached non-empty list skips the call, while a null or
        // empty list triggers a new request.
        if (clientParks?.isNotEmpty() == true)
            return

        TaxiApi.getClientParks(phone, UserInfo.deviceId, driverAutoRegistration,
            object : ICallbackParks {
                override fun Success(parks: List<ClientPark>) {
                    clientParks = parks

                    // Only the first park's customerId is saved.
                    if (clientParks?.isNotEmpty() == true)
                        saveCustomerId(clientParks!![0].customerId)
                }

                // Both the fail path and the error path end in logout.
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

    fun processRegistration() {
        textErrorValidation.visibility = View.GONE
        textErrorValidation.text = ""
        showLoading() //Перелючаем окно на загрузку

        scope.launch {
            RegistrationController().processRegistrationRetro(fields.toTypedArray(), checkBoxFields.toTypedArray(),
                selectionFields.toTypedArray(), registrationFields.toTypedArray(),
                object: IProcessRegistrationController {
                    override fun onAutoRegResultTrue(autoregResponse: JsonElement?) {
                        registrationSuccessAutoRegTrue(autoregResponse)
                    }

                    override fun onAutoRegFail() {
                        // The failure is posted to handler before views are touched, because the
                        // callback runs from the coroutine.
                        handler.post {
                            hideLoading()
                            setCreateButtonEnabled(true, getButtonApply())
                        }
                    }

                    override fun onSuccessNew(response: ApiResponseRegistrationGetAutoReg.Response?) {
                        onRegistrationSuccessNew(response)
                    }

                    // This loads parks, shows the code screen and restarts the 15-second resend
                    // timer.
                    override fun onInputCode(phone: String) {
                        getClientParks(phone)
                        showInputCodeScreen()
                        refreshResendCodeButton()
                    }

                    override fun onInputCodeInvisible() {
                        hideInputCodeScreen()
                        clearCodeInput()
                    }
                }
            )
        }
    }

    fun onRegistrationSuccessNew(response: ApiResponseRegistrationGetAutoReg.Response?) {
        // A null response returns before hideLoading, so the loading view stays up.
        if (response == null) return
        hideLoading()
        reportAppEvent("RegistrationSuccess")
        reportFbEvent("fb_mobile_complete_registration")
        // autoReg is compared as a string. Any value other than "true" or "false" only disables
        // the apply button.
        if (response.autoReg == "true") {
            reportAppEvent("autoRegistrationSuccess")
            registrationSuccessAutoRegTrue(response.autoRegResult)
        } else if (response.autoReg == "false") {
            getRegistrationSuccessScreen().show(
                "Готово!",
                response.comment,
                "",
                "",
                object : RegistrationSuccessScreen.ICallback {
                    override fun onCancel() {
                        logout()
                    }
                }
            )
        } else {
            setCreateButtonEnabled(false, getButtonApply())
        }
    }

    private fun registrationSuccessAutoRegTrue(autoRegResult: JsonElement?) {
        if (autoRegResult != null && !autoRegResult.isJsonNull) {
            // The Gson element is re-parsed with org.json so that its keys can be iterated.
            val jObject = JSONObject(autoRegResult.asJsonObject.toString())
            val keysItr: Iterator<String> = jObject.keys()
            val names = ArrayList<String>()
            val oks = ArrayList<String>()
            val comments = ArrayList<String>()

            while (keysItr.hasNext()) {
                val key = keysItr.next()
                try {
                    // Each entry must be an object with "name", "ok" and "comment". A non-object
                    // value or a missing key throws JSONException, and that entry is skipped.
                    val value = jObject.getJSONObject(key)
                    val name = value["name"].toString()
                    val ok = value["ok"].toString()
                    val comment = value["comment"].toString()
                    // The three adds run only after all three reads have succeeded, so the lists
                    // stay the same length and in the same order.
                    names.add(name)
                    oks.add(ok)
                    comments.add(comment)
                } catch (ignore: JSONException) {
                }
            }
            getAutoRegResults(names, oks, comments)
        }
    }

    private fun getAutoRegResults(
        nameList: ArrayList<String>,
        okList: ArrayList<String>,
        commentList: ArrayList<String>
    ) {
        val ok = ForegroundColorSpan(Color.rgb(66, 177, 110)) //зелёный
        val notOk = ForegroundColorSpan(Color.rgb(255, 92, 56)) //красный

        val size = okList.size

        // These one-element arrays serve as mutable flags. allOk stays true only if no entry has
        // ok "false", and notOk2 stays true only if no entry has ok "true".
        val allOk = BooleanArray(1)
        allOk[0] = true
        val notOk2 = BooleanArray(1)
        notOk2[0] = true
        val spans1 = ArrayList<SpannableStringBuilder>() //заметки
        val spans2 = ArrayList<ForegroundColorSpan>() //цвети (ок, нет)
        for (i in 0 until size) {
            // For example, name "Docs" and comment "ok" give "Docs - ok", with the span covering 7
            // to 9, which is only the comment. Every line except the last gets a trailing newline.
            val stringToColor = "${nameList[i]} - "
            val start = stringToColor.length

            var s = stringToColor + commentList[i]

            if (i != size - 1) { //крайняя строка
                s += "\n"
            }

            val finish = commentList[i].length + start
            val commentSpan = SpannableStringBuilder(s)
            if (okList[i] == "false") {

                spans2.add(ForegroundColorSpan(Color.rgb(255, 92, 56)))
                allOk[0] = false
            } else if (okList[i] == "true") {

                spans2.add(ForegroundColorSpan(Color.rgb(66, 177, 110)))
                notOk2[0] = false
            }
            commentSpan.setSpan(spans2[i], start, finish,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            spans1.add(commentSpan)
        }

        // TextUtils.concat keeps each part's color span in the joined text.
        var result1: Spanned = SpannableStringBuilder("")

        for (commentSpan1 in spans1) {
            result1 = TextUtils.concat(result1, commentSpan1) as Spanned
        }

        textErrorValidation.visibility = View.VISIBLE
        textErrorValidation.setTextColor(Color.BLACK)
        textErrorValidation.text = result1 //Выдам сообщение
        tableLayout.visibility = View.VISIBLE

        getButtonApply().visibility = View.GONE

        // If every entry is ok, only Begin Work is shown. If none is ok, only Try Again is shown.
        // A mixed result shows both. With no entries both flags stay true, so Begin Work is shown.
        if (allOk[0]) { // Если все данные получены
            getButtonBeginWork().visibility = View.VISIBLE
            getButtonTryAgain().visibility = View.GONE
        } else if (notOk2[0]) { // Если ни один не получен
            getButtonBeginWork().visibility = View.GONE
            getButtonTryAgain().visibility = View.VISIBLE
        } else {
            getButtonTryAgain().visibility = View.VISIBLE
            getButtonBeginWork().visibility = View.VISIBLE
        }

        for (span in spans1) {
        }
    }

}
