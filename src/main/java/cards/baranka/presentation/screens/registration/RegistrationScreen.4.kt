package cards.baranka.presentation.screens.registration

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import cards.baranka.R
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.activities.AuthorizeActivity.EditTextBackspaceWatcher
import cards.baranka.presentation.activities.AuthorizeActivity.TextWatcherType
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.custom_views.CodeEditText
import cards.baranka.presentation.screens.Screen
import cards.baranka.presentation.utils.AnimUtil
import com.google.firebase.iid.FirebaseInstanceId

class RegistrationScreen : Screen() {

    private lateinit var hostActivity: FragmentActivity

    private var buttonPinCodeSave: Button? = null

    lateinit var textPhone: EditText

    private lateinit var activityContext: Context

    private lateinit var screen: RelativeLayout
    private var createPinCodeTouchListener: View.OnTouchListener? = null
    /**
     * Slots stay null until initializeCreatePinCodeScreen runs, and every other method
     * dereferences them with !!, so that method must run first.
     */
    private val editTextsPinCodeCreate = arrayOfNulls<CodeEditText>(4)
    private var createPinCodeScreenAlphaAnim: ValueAnimator.AnimatorUpdateListener? = null
    private var createPinCodeActionListener: TextView.OnEditorActionListener? = null
    /**
     * Объект текстового здаголовка экрана ввода ПИН-кода
     * Например можно изменять цвет сообщения перед секцией подсказки
     */
    private var createPinCodeHint: TextView? = null
    private var createPinCodeScreen: RelativeLayout? = null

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

        // The listener fields are read once here, so they must already be assigned; a listener set
        // later never reaches these fields.
        editTextsPinCodeCreate[0]!!.setOnTouchListener(createPinCodeTouchListener)
        editTextsPinCodeCreate[1]!!.setOnTouchListener(createPinCodeTouchListener)
        editTextsPinCodeCreate[2]!!.setOnTouchListener(createPinCodeTouchListener)
        editTextsPinCodeCreate[3]!!.setOnTouchListener(createPinCodeTouchListener)

        editTextsPinCodeCreate[0]!!.setOnEditorActionListener(createPinCodeActionListener)
        editTextsPinCodeCreate[1]!!.setOnEditorActionListener(createPinCodeActionListener)
        editTextsPinCodeCreate[2]!!.setOnEditorActionListener(createPinCodeActionListener)
        editTextsPinCodeCreate[3]!!.setOnEditorActionListener(createPinCodeActionListener)

        createPinCodeHint = hostActivity.findViewById<View>(R.id.pin_code_create_hint) as TextView

        // Each watcher is given the next slot (the last gets null) so input can move forward
        // through the four fields.
        editTextsPinCodeCreate[0]!!.addTextChangedListener(
                TextWatcherCode(
                        editTextsPinCodeCreate[0]!!,
                        editTextsPinCodeCreate[1],
                        createPinCodeHint!!,
                        "Введите ПИН-код",
                        TextWatcherType.PIN_CREATE))
        // Backspace on an empty slot goes back to the previous slot; the first slot has nowhere to
        // go, so it gets null.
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

        hostActivity.findViewById<ImageButton>(R.id.button_pin_code_create_back)
                .setOnClickListener {
                    hideCreatePinCodeScreen()
                    loadingExpandable.setExpansion(0.toFloat())
                    // Подготовить другой телефонный номер для ввода
                    // Информация о предыдущем номере стёрта, можно вводить новый номер телефона
                    UserInfo.phone = null
                }
        buttonPinCodeSave = hostActivity.findViewById(R.id.button_create_pin_code)
        buttonPinCodeSave!!.setOnClickListener {
            // Сохранить ПИН-код
            hideCreatePinCodeScreen()
            // The digits are still readable here because hiding only starts a fade, and the fields
            // are cleared only when the screen is shown again.
            savePINCode()

            val intent = Intent(activityContext, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.putExtra("openScreen", "startWork")
            activityContext.startActivity(intent)

            (activityContext as Activity).finish()
        }
        // The save button starts disabled and is disabled again each time the screen is shown.
        setCreatePINButtonEnabled(false)

        val pinCreateHint = hostActivity.findViewById<TextView>(R.id.pin_code_create_text)
        pinCreateHint.text = "Создайте ПИН-код\nдля входа в приложение"
    }

    private fun saveCustomerId(id: String) {
        UserInfo.customerId = id
        val fid = FirebaseInstanceId.getInstance()
        TaxiApi.registerClientPushToken(fid.token, SaveCustomerIdCallback())
    }

    /**
     * Получить значение кода из полей ввода
     */
    private fun savePINCode() {
        // Joins the four slots in order, e.g. "1", "2", "3", "4" gives "1234"; an empty slot adds
        // nothing, so the result can be shorter than four characters.
        UserInfo.pin =
            String.format(
                "%s%s%s%s",
                editTextsPinCodeCreate[0]!!.text,
                editTextsPinCodeCreate[1]!!.text,
                editTextsPinCodeCreate[2]!!.text,
                editTextsPinCodeCreate[3]!!.text)
    }

    private fun hideCreatePinCodeScreen() {
        // Input is disabled before the 250 ms fade starts, so nothing can be typed while the
        // screen disappears; it becomes GONE only when the fade ends.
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

    private fun showCreatePinCodeScreen() {
        screen.visibility = View.GONE

        // Keeps digits only, e.g. "+1 (234) 56" gives "123456".
        val phone = textPhone.text.toString().replace("[^0-9]".toRegex(), "")
        // An already stored phone is kept. The back button clears it to null, so the next display
        // takes the newly typed number.
        if (UserInfo.phone == null || UserInfo.phone!!.length == 0)
        //Если ранее номер был не введён, считаем что номер введён сейчас
            UserInfo.phone = phone

        createPinCodeHint!!.text = "Введите ПИН-код"
        createPinCodeHint!!.setTextColor(ContextCompat.getColor(activityContext, R.color.colorCodeHint))

        val anim = ValueAnimator.ofFloat(0f, 1f)
        // The screen is made visible before the fade-in starts, so the whole alpha change is seen.
        createPinCodeScreen!!.visibility = View.VISIBLE
        anim.addListener(PinCodeShownListener())
        AnimUtil.animate(anim, 250, createPinCodeScreenAlphaAnim)

        editTextsPinCodeCreate[3]!!.setText("")
        editTextsPinCodeCreate[2]!!.setText("")
        editTextsPinCodeCreate[1]!!.setText("")
        editTextsPinCodeCreate[0]!!.setText("")

        // This undoes the disable done by hideCreatePinCodeScreen.
        AuthorizeActivity.recSetEnabled(createPinCodeScreen!!, true)

        buttonPinCodeSave!!.isEnabled = false

        getClientParks(textPhone.text.toString())
    }



    /**
     * Вызвать клавиатуру в первом пустом текстовом поле ввода кода
     */
    internal fun createPinfocusLastCodeSlot() {
        // Stops at the first empty slot. If every slot is filled, no keyboard is shown. If that
        // slot already has focus, only the keyboard is shown.
        for (i in editTextsPinCodeCreate.indices) {
            if (editTextsPinCodeCreate[i] != null && editTextsPinCodeCreate[i]!!.text?.length == 0) {
                val imm = activityContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editTextsPinCodeCreate[i] as View, 0)
                if (editTextsPinCodeCreate[i]!!.hasFocus()) break
                editTextsPinCodeCreate[i]!!.requestFocusFromTouch()
                break
            }
        }
    }

    private inner class PinCodeShownListener : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            // The hint is reset as soon as the fade-in begins, not after it ends.
            normalizeTextHint().run()
        }
    }

}
