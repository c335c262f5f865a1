/*
 * Lets the user enter a price and a phone number, asks the server for a client check against the
 * card named by CARD_NAME, and shows the check's URL as a QR code with its date and number. Price
 * and phone may arrive as intent extras: when both pass validation the check is requested at once,
 * otherwise the keyboard opens on the field that failed. The inner CardsRepository finds the card,
 * first in the cards cached in UserInfo and otherwise through a balance request, and queues
 * callers until that request ends. A keyboard listener, registered in onResume and removed in
 * onPause, collapses the description text while the keyboard is open and restores it afterwards.
 */
package cards.baranka.presentation.activities

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackClientCards
import cards.baranka.data.callbacks.ICallbackCreateClientCheck
import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.data.dataModels.ApiResponseCreateClientCheck
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.presentation.custom_views.FullscreenProgressView
import cards.baranka.presentation.custom_views.PriceEditText

import com.redmadrobot.inputmask.MaskedTextChangedListener
import com.redmadrobot.inputmask.helper.Mask
import com.redmadrobot.inputmask.model.CaretString

import net.glxn.qrgen.android.QRCode
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

class CassaActivity : AppCompatActivity() {

    /**
     * Holds the card whose name equals searchName. Construction checks the cached list and starts
     * a request right away on no match, so the loader can appear while onCreate is still running.
     */
    inner class CardsRepository(private val searchName: String) {
        /**
         * Callers waiting for the request in flight; each is invoked once with the result and the
         * list is then cleared.
         */
        val callbacks = mutableListOf<(cardInfo: ApiResponseClientCards.CardInfo?) -> Unit>()
        var card: ApiResponseClientCards.CardInfo? = null
        /**
         * Keeps getCard from starting a second request while one is pending; later callers just
         * join the queue.
         */
        var inProgress = false

        init {
            card = findCard(UserInfo.clientCards ?: listOf())
            if (card == null) {
                requestCards()
            }
        }

        /**
         * Answers synchronously when the card is already known. If an earlier request failed or
         * found no match, card is still null, so this call starts a fresh request.
         */
        fun getCard(callback: (cardInfo: ApiResponseClientCards.CardInfo?) -> Unit) {
            if (card != null) {
                callback(card)
            }
            else {
                callbacks.add(callback)
                if (!inProgress) {
                    requestCards()
                }
            }
        }

        /**
         * Every outcome calls each queued callback before clearing the list, resetting inProgress
         * and hiding the loader.
         */
        private fun requestCards() {
            inProgress = true
            findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.VISIBLE
            TaxiApi.getBDriverBalances(UserInfo.phone, UserInfo.deviceId, object : ICallbackClientCards{
                override fun Success(cardList: List<ApiResponseClientCards.CardInfo>) {
                    // Caching the list in UserInfo lets a later repository find the card without a
                    // network call.
                    UserInfo.clientCards = cardList
                    card = findCard(cardList)
                    for (callback in callbacks) {
                        callback(card)
                    }
                    callbacks.clear()
                    inProgress = false
                    findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.GONE
                }

                // Failure answers every waiting caller with null, so none is left queued.
                override fun fail(error: String) {
                    Toast.makeText(this@CassaActivity, "Не удалось получить информацию о балансах, ошибка: $error", Toast.LENGTH_SHORT).show()
                    for (callback in callbacks) {
                        callback(null)
                    }
                    callbacks.clear()
                    inProgress = false
                    findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.GONE
                }

                override fun error(throwable: Throwable) {
                    Toast.makeText(this@CassaActivity, "Не удалось получить информацию о балансах", Toast.LENGTH_SHORT).show()
                    for (callback in callbacks) {
                        callback(null)
                    }
                    callbacks.clear()
                    inProgress = false
                    findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.GONE
                }
            })
        }

        /**
         * Exact name match; the first matching card wins, and an empty list or no match gives
         * null.
         */
        fun findCard(list: List<ApiResponseClientCards.CardInfo>): ApiResponseClientCards.CardInfo? = list.find { it.name == searchName }

    }

    /**
     * Assigned on each onResume; onPause relies on onResume having set it.
     */
    private lateinit var unregistrar: Unregistrar
    private lateinit var cardsRepository: CardsRepository
    /**
     * Saved by hideUp when the keyboard opens and handed back to appearDown when it closes.
     */
    private var descriptionHeight = 0
    private var descriptionTopMarginHeight = 0

    companion object {
        private const val TAG = "CASSA_ACTIVITY"
        /**
         * Shared by the input listener and formatPhone. Characters in braces are kept in the
         * extracted value, so a complete entry yields "+7" plus ten digits, twelve characters, the
         * form isPhoneValid expects.
         */
        private const val PHONE_MASK = "{+7} ([000]) [000]-[00]-[00]"
        private const val CARD_NAME = "Яндекс Такси"
        /**
         * Intent extra keys read by initialize.
         */
        const val PRICE = "PRICE"
        const val PHONE = "PHONE"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cassa)
        
        // Must follow setContentView, since the repository may call findViewById for the loader
        // during construction.
        cardsRepository = CardsRepository(CARD_NAME)

        val phoneEditText: EditText = findViewById(R.id.cassa_create_check_phone)
        val listener = MaskedTextChangedListener(PHONE_MASK, phoneEditText)
        phoneEditText.addTextChangedListener(listener)
        phoneEditText.onFocusChangeListener = listener
        
        val okButton: FrameLayout = findViewById(R.id.cassa_create_check_ok_button)
        okButton.setOnClickListener {
            createCheck()
        }

        val checkCloseButton: FrameLayout = findViewById(R.id.cassa_check_close_button)
        checkCloseButton.setOnClickListener {
            finish()
        }

        val createCheckCloseButton: FrameLayout = findViewById(R.id.cassa_create_check_close_button)
        createCheckCloseButton.setOnClickListener {
            finish()
        }

        // Without extras the form stays empty until the OK button is pressed.
        val extras = intent.extras
        if (extras != null) {
            initialize(extras)
        }
    }

    override fun onResume() {
        super.onResume()
        unregistrar = KeyboardVisibilityEvent.registerEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (isOpen) {
                    findViewById<TextView>(R.id.cassa_create_check_description).also {
                        val result = hideUp(it)
                        descriptionHeight = result.first
                        descriptionTopMarginHeight = result.second
                    }
                } else {
                    findViewById<TextView>(R.id.cassa_create_check_description).also {
                        appearDown(it, descriptionHeight, descriptionTopMarginHeight)
                    }
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
        unregistrar.unregister()
    }

    /**
     * Missing extras become empty strings, which fail validation. The phone extra is checked as
     * given, so it must already be "+7" followed by ten digits to skip the form.
     */
    private fun initialize(extras: Bundle) {
        val price   = extras.getString(PRICE) ?: ""
        findViewById<PriceEditText>(R.id.cassa_create_check_price).setText(price)

        val phone   = extras.getString(PHONE) ?: ""
        findViewById<EditText>(R.id.cassa_create_check_phone).setText(phone)

        if (isPriceValid(price) && isPhoneValid(phone)) {
            createCheck(price, phone)
        } else {
            // Price is checked first, so if both values are bad the price field gets focus.
            val focus = if (isPriceValid(price)) {
                findViewById(R.id.cassa_create_check_phone) as View
            } else {
                findViewById(R.id.cassa_create_check_price) as View
            }
            requestKeyboard(focus)
        }
    }

    /**
     * Reads the form: a bad price shakes the price field, an incomplete phone shakes the phone
     * field, and either case stops here. The phone is sent as the mask's extracted value, not the
     * displayed text.
     */
    private fun createCheck() {
        val priceEditText = findViewById<PriceEditText>(R.id.cassa_create_check_price)

        val price = priceEditText.text.toString()
        if (!isPriceValid(price)) {
            findViewById<PriceEditText>(R.id.cassa_create_check_price).also { shake(it) }
            return
        }

        val phoneEditText = findViewById<EditText>(R.id.cassa_create_check_phone)
        val phone = formatPhone(phoneEditText.text.toString())
        if (!phone.complete) {
            findViewById<EditText>(R.id.cassa_create_check_phone).also { shake(it) }
            return
        }

        createCheck(price, phone.extractedValue)
    }

    /**
     * The card may come back at once or after the balance request; with a null card nothing
     * further happens here.
     */
    private fun createCheck(price: String, phone: String) {
        assert(isPriceValid(price))
        assert(isPhoneValid(phone))
        hideKeyboard()
        cardsRepository.getCard { cardInfo ->
            if (cardInfo == null) {
                return@getCard
            }
            // The loader is shown again here because getCard may already have hidden it after
            // loading the cards.
            findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.VISIBLE
            TaxiApi.createBClientCheck(
                UserInfo.phone,
                UserInfo.deviceId,
                cardInfo.id,
                price,
                phone,
                object : ICallbackCreateClientCheck {
                    override fun Success(createClientCheck: ApiResponseCreateClientCheck.ClientCheck) {
                        // QR side is 80% of the screen width, taken in dp and converted to pixels;
                        // a 360dp wide screen gives a 288dp square.
                        val qrSize = AuthorizeActivity.dpToPx((resources.configuration.screenWidthDp * 0.8f).toInt())
                        val bitmap = QRCode.from(createClientCheck.url).withSize(qrSize, qrSize).bitmap()
                        findViewById<ImageView>(R.id.cassa_check_qr_code).setImageBitmap(bitmap)
                        findViewById<TextView>(R.id.cassa_check_date).text          = createClientCheck.creationDate
                        findViewById<TextView>(R.id.cassa_check_number).text        = "Чек №${createClientCheck.id}"
                        findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.GONE
                        // Success swaps the input form for the check view; failures leave the form
                        // in place for another try.
                        findViewById<View>(R.id.cassa_create_check_layout).visibility       = View.GONE
                        findViewById<View>(R.id.cassa_check_layout).visibility              = View.VISIBLE
                    }

                    override fun fail(error: String) {
                        // The server's own error text is shown as is.
                        Toast.makeText(this@CassaActivity, error, Toast.LENGTH_SHORT).show()
                        findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.GONE
                    }

                    override fun error(throwable: Throwable) {
                        Toast.makeText(this@CassaActivity, "Произошла ошибка при создании QR кода", Toast.LENGTH_SHORT).show()
                        findViewById<FullscreenProgressView>(R.id.cassa_loading).visibility = View.GONE
                    }
                }
            )
        }
    }

    /**
     * Places the caret at the end and applies the mask without autocompletion; the result's
     * complete flag is true only when every required digit is filled.
     */
    private fun formatPhone(phone: String): Mask.Result {
        val inputString = CaretString(phone, phone.length)
        val mask = Mask(PHONE_MASK)
        return mask.apply(inputString, false)
    }

    /**
     * Strips spaces and the ruble sign before parsing; text that does not parse becomes -1.0 and
     * fails. For example "1 250 ₽" becomes 1250.0 and passes, "0" passes, and "" fails.
     */
    private fun isPriceValid(price: String): Boolean = (price.replace(" ", "").replace("₽", "")
        .toDoubleOrNull() ?: -1.0) >= 0.0

    /**
     * Accepts exactly twelve characters starting with "+7".
     */
    private fun isPhoneValid(phone: String): Boolean = phone.length == 12 && phone.startsWith("+7")

    /**
     * Falls back to a new View when nothing has focus; any exception is swallowed.
     */
    private fun hideKeyboard() = try {
        val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
    } catch (e: Exception) {
        
    }

    /**
     * Slides the view horizontally between -10 and 10 pixels, 30 ms per pass, reversing on two
     * repeats for three passes in all.
     */
    private fun shake(view: View) {
        val anim: TranslateAnimation = TranslateAnimation(-10f, 10f, 0f, 0f)
        anim.repeatCount = 2
        anim.repeatMode = Animation.REVERSE
        anim.duration = 30
        view.startAnimation(anim)
    }

    // Collapses the view to zero height while fading it out; returns its original height and top margin.
    private fun hideUp(view: View): Pair<Int, Int> {
        // Height and margin are read before the animator starts, because its updates overwrite
        // both on the shared layout params.
        val marginLayout = view.layoutParams as ViewGroup.MarginLayoutParams
        val topMargin = marginLayout.topMargin
        val height = view.height

        ValueAnimator.ofFloat(1f, 0f).apply {
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                marginLayout.height = (height * value).toInt()
                marginLayout.topMargin  = (topMargin * value).toInt()
                view.layoutParams = marginLayout
                // The view slides up as it shrinks: with height 100 at value 0.5 it is 50 tall and
                // shifted up 50.
                view.translationY = -height * (1 - value)
                view.alpha = value
            }
            duration = 300
        }.start()

        return Pair(height, topMargin)
    }

    /**
     * Mirrors hideUp in reverse, growing the view back to the height and top margin saved when the
     * keyboard opened.
     */
    private fun appearDown(view: View, height: Int, topMargin: Int) {
        val marginLayout = view.layoutParams as ViewGroup.MarginLayoutParams

        ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                marginLayout.height = (height * value).toInt()
                marginLayout.topMargin  = (topMargin * value).toInt()
                view.layoutParams = marginLayout
                view.translationY = -height * (1 - value)
                view.alpha = value
            }
            duration = 300
        }.start()
    }

    /**
     * Focuses the view first so the forced soft keyboard types into that field.
     */
    private fun requestKeyboard(view: View) {
        view.requestFocus()
        val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
