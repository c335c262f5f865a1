/*
 * A cashbox form in which the driver swipes through their cards, enters an amount and a client
 * phone number, and asks the server for a client check. When the reply carries a URL, the form
 * opens the QR screen for it. onViewCreated attaches the phone and amount watchers and requests
 * the cards. getCards fills cardIdList and builds the swipeable card row through createCards,
 * whose touch listener moves curCardIdx; the check button reads that index. The amount watcher
 * keeps the field as a number with at most two decimals followed by the ruble sign. The phone
 * watcher lays the digits out against a hint, using a narrow or wide layout chosen by screen
 * width, and onStart empties both fields each time the fragment starts.
 */
package cards.baranka.presentation.screens.cash

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackClientCards
import cards.baranka.data.callbacks.ICallbackCreateClientCheck
import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.data.dataModels.ApiResponseCreateClientCheck
import cards.baranka.data.dataModels.Country
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.presentation.activities.OnlineCashActivity
import cards.baranka.presentation.screens.Screen
import cards.baranka.utility.CardOnlineCashView
import kotlin.math.abs

/**
 * A Screen whose show, hide and visibility check work on the root layout's visibility; every other
 * member drives the check form.
 */
class CashMainScreen: Screen() {
    /**
     * Index into cardIdList of the card the check is issued on. createCards sets it to 0, a swipe
     * longer than MOVE_LIMIT moves it, and the check button refuses to send while it is outside
     * the list.
     */
    var curCardIdx = 0
    /**
     * Only maxLength is read here: the check button and the keyboard action require exactly that
     * many phone digits, and the mask caps digits at it.
     */
    var curCountry = Country(0, "Россия", "7", 10, 5)
    /**
     * Card ids in the order of the server reply, appended by getCards after the views are built,
     * so an index means the same card in both lists.
     */
    var cardIdList = arrayListOf<String?>()
    /**
     * Digits of the phone field, captured when the check button is pressed.
     */
    var clientPhone = ""
    /**
     * Null until the first createCards; later calls empty it and the card layout before refilling
     * both.
     */
    private var cardViews: MutableList<CardOnlineCashView>? = null

    companion object {
        /**
         * Each call builds a new screen; nothing is cached.
         */
        @Synchronized
        fun getInstance(): CashMainScreen = CashMainScreen()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated without attaching; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_cash_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Queues a pop for every back-stack entry above the first one.
        cleanBackStack()

        // The safe calls skip the toolbar setup when the fragment has no activity.
        val cashActivity = activity as OnlineCashActivity?
        val title = getTitleFromAppPage(AppPage.CASHBOX)
        cashActivity?.setToolbarTitle(title)
        cashActivity?.setMenuHeaderVisibility(true)

        setPhoneNumberWatcher()

        // The request is asynchronous. Until it succeeds cardIdList is empty, so the check button
        // shows the cards toast instead of sending.
        getCards()

        // Enabled again each time the view is built, because it stays disabled after a successful
        // request that leaves this form.
        requireView().findViewById<Button>(R.id.buttonGetCheck).isEnabled = true
        requireView().findViewById<Button>(R.id.buttonGetCheck).setOnClickListener {

            // Keeps digits only, e.g. " 912   345-67-89" becomes "9123456789", ten digits.
            clientPhone = requireView().findViewById<EditText>(R.id.phoneNumber).text.toString().replace("[^0-9]".toRegex(), "")
            val phoneNumberLength =  clientPhone.length
            // The amount is the text before the first space, so "150.5 ₽" gives "150.5" and an
            // empty field gives "".
            val amount = requireView().findViewById<EditText>(R.id.amountText).text.toString().split(" ")[0]

            // Checks run in order: amount present, then phone length equal to
            // curCountry.maxLength, then a loaded card at curCardIdx.
            if (amount.isEmpty() || amount == " ") {
                activity?.let {
                    Toast.makeText(it, resources.getString(R.string.inter_amount), Toast.LENGTH_SHORT).show()
                }
            } else {
                if (phoneNumberLength != curCountry.maxLength) {
                    activity?.let {
                        Toast.makeText(it, resources.getString(R.string.inter_phone_number), Toast.LENGTH_SHORT).show()
                    }
                } else if (curCardIdx !in cardIdList.indices) {
                    // No cards yet (the request has not come back, or failed): there is no card to
                    // issue the check on.
                    activity?.let {
                        Toast.makeText(it, "Не удалось загрузить карты", Toast.LENGTH_SHORT).show()
                    }
                } else {

                    // Disabled while the request is in flight so further taps send nothing; every
                    // reply path that keeps this form re-enables it.
                    requireView().findViewById<Button>(R.id.buttonGetCheck).isEnabled = false

                    TaxiApi.createBClientCheck(
                        UserInfo.phone,
                        UserInfo.deviceId,
                        cardIdList[curCardIdx],
                        amount,
                        clientPhone,
                        object: ICallbackCreateClientCheck {
                            // A non-empty URL replaces the form with CashQRScreen, passing the
                            // check id, creation date, URL and the LastScreen ordinal of this
                            // form; the button stays disabled because the view is left.
                            override fun Success(createClientCheck: ApiResponseCreateClientCheck.ClientCheck) {

                                val urlStr = createClientCheck.url
                                if (urlStr != null && urlStr.isNotEmpty()){
                                    activity?.supportFragmentManager?.beginTransaction()?.apply {
                                        replace(
                                            R.id.onlineCashFragmentContainer,
                                            CashQRScreen.getInstance(
                                                createClientCheck.id,
                                                createClientCheck.creationDate,
                                                urlStr,
                                                OnlineCashActivity.LastScreen.CASH_MAIN_SCREEN.ordinal
                                            )
                                        )
                                        // On the back stack, so going back rebuilds this form and
                                        // onViewCreated runs again.
                                        addToBackStack(null)
                                        commit()
                                    }

                                } else {
                                    // Uses view? because the reply can arrive after the view is
                                    // gone.
                                    activity?.let {
                                        Toast.makeText(it, "Не удалось загрузить чек", Toast.LENGTH_SHORT).show()
                                    }
                                    view?.findViewById<Button>(R.id.buttonGetCheck)?.isEnabled = true
                                }


                            }
                            // Shows the server's message and lets the driver try again.
                            override fun fail(error: String) {
                                activity?.let {
                                    Toast.makeText(it, error, Toast.LENGTH_SHORT).show()
                                }
                                view?.findViewById<Button>(R.id.buttonGetCheck)?.isEnabled = true
                            }
                            // Shows the throwable's text and lets the driver try again.
                            override fun error(throwable: Throwable) {
                                activity?.let {
                                    Toast.makeText(it, throwable.toString(), Toast.LENGTH_SHORT).show()
                                }
                                view?.findViewById<Button>(R.id.buttonGetCheck)?.isEnabled = true
                            }
                        })
                }
            }
        }

        requireView().findViewById<EditText>(R.id.amountText).addTextChangedListener(amountTextWatcher)

        // Opens the check list, telling it through the FragmentType ordinal that it came from this
        // form.
        requireView().findViewById<TextView>(R.id.buttonReadAll).setOnClickListener {
            activity?.supportFragmentManager?.beginTransaction()?.apply {
                replace(
                    R.id.onlineCashFragmentContainer,
                    CashCheckListScreen.getInstance(OnlineCashActivity.FragmentType.CASH_MAIN_SCREEN.ordinal)
                )
                addToBackStack(null)
                commit()
            }
        }

        // Uses the same 330 dp threshold as phoneWatcher, so the hint shown here matches the
        // layout the watcher will produce.
        if (resources.configuration.screenWidthDp < 330) {
            requireView().findViewById<TextView>(R.id.phoneHint).text = narrowScreenHint
        } else {
            requireView().findViewById<TextView>(R.id.phoneHint).text = wideScreenHint
        }

    }

    /**
     * Runs on every start, including the return from the QR or list screen, so a finished check
     * never leaves its amount or phone in the form.
     */
    override fun onStart() {
        super.onStart()
        clearEditTextViews()
    }


    private fun setPhoneNumberWatcher() {
        requireView().findViewById<EditText>(R.id.phoneNumber).addTextChangedListener(phoneWatcher)

        // Done, Next or Send with a full-length number hides the keyboard and drops focus, and
        // returns false so default handling still runs. Any other case returns true and consumes
        // the action, keeping the keyboard on an unfinished number.
        requireView().findViewById<EditText>(R.id.phoneNumber).setOnEditorActionListener { _, actionId, _ ->
            val textLength = requireView().findViewById<EditText>(R.id.phoneNumber).text.toString().replace("[^0-9]".toRegex(), "").length
            if (textLength == curCountry.maxLength && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEND)) {
                hideKeyboard()
                requireView().findViewById<EditText>(R.id.phoneNumber).clearFocus()
                return@setOnEditorActionListener false
            }
            return@setOnEditorActionListener true
        }
    }


    /**
     * Each clear passes through the field's watcher. The amount watcher turns an empty text into
     * "" with no ruble sign.
     */
    private fun clearEditTextViews() {
        requireView().findViewById<EditText>(R.id.amountText).text.clear()
        requireView().findViewById<EditText>(R.id.phoneNumber).text.clear()
    }

    /**
     * Rewrites the amount field after each edit. The fields below carry state from
     * beforeTextChanged to afterTextChanged and across the nested call caused by the watcher's own
     * setText.
     */
    private val amountTextWatcher: TextWatcher = object: TextWatcher{
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        // Cursor target: the length of the number part, so the cursor lands before " ₽".
        var position: Int = 0
        // Set just before the watcher writes the field. The nested afterTextChanged that the write
        // triggers sees it, resets it and returns, which stops the recursion.
        var textChangeFromCode: Boolean = false
        var oldText: String = ""
        var oldTextWithOutR: String = ""
        var changedOldTextWithOutR: String = ""
        var newText: String = ""
        var newTextWithOutR: String = ""

        // Keeps the number part of the text before the edit, with lone placeholders such as "0",
        // "." or "," treated as empty. afterTextChanged falls back to this value when an edit
        // would add a third decimal.
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            oldText = s.toString()
            oldTextWithOutR  = oldText.split(" ")[0]
            changedOldTextWithOutR = when (oldTextWithOutR) {
                "" -> ""
                "0" -> ""
                "." -> ""
                "," -> ""
                " " -> ""
                " \u20BD" -> ""
                "\u20BD" -> ""
                "_" -> ""
                else -> oldTextWithOutR
            }
        }

        // Worked cases: typing "5" into an empty field gives "5 ₽" with the cursor at 1. Typing
        // "2" before the sign gives "52 ₽", whose part before the space is "52". Adding a digit to
        // "1.25 ₽" gives "1.253", whose fraction has three digits, so the old "1.25" is restored.
        override fun afterTextChanged(editable: Editable?) {
            if (textChangeFromCode) {
                textChangeFromCode = false
                return
            }

            textChangeFromCode = true

            newText = editable.toString()
            newTextWithOutR  = newText.split(" ")[0]

            // A lone "0", separator or symbol counts as no amount, so the field is emptied instead
            // of showing e.g. "0 ₽".
            val cleanText = when (newTextWithOutR) {
                "" -> ""
                "0" -> ""
                "." -> ""
                "," -> ""
                " " -> ""
                " \u20BD" -> ""
                "\u20BD" -> ""
                "_" -> ""
                else -> newTextWithOutR
            }

            if (cleanText == "") {
                requireView().findViewById<EditText>(R.id.amountText).setText(cleanText)
                requireView().findViewById<EditText>(R.id.amountText).setSelection(0)
            }
            else {
                // Only a dot is treated as the decimal separator; text without a dot is kept as
                // typed.
                val textList = cleanText.split(".")
                var formattedText = if (textList.size > 1) {
                    if (textList[1].length <= 2) {
                        cleanText
                    } else {
                        changedOldTextWithOutR
                    }
                } else {
                    cleanText
                }
                // When the fallback old text is empty, the position is 0 and no sign is appended.
                position = formattedText.length
                if (position != 0) {
                    formattedText = "$formattedText \u20BD"
                }

                requireView().findViewById<EditText>(R.id.amountText).setText(formattedText)
                requireView().findViewById<EditText>(R.id.amountText).setSelection(position)
            }
        }
    }


    /**
     * Builds one card view per card, each as wide as the screen minus 20 dp on both sides, and
     * snaps the horizontal scroll to cards. The local state below lives in the touch listener's
     * closure and is reset on each call.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun createCards(cardList : List<ApiResponseClientCards.CardInfo>) {
        activity?.let { ctx ->

            val display = (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val screenSize = Point()
            // getSize writes the display size in pixels into screenSize; only the width is used.
            display.getSize(screenSize)
            val numberCards = cardList.size
            val bigOffset = dpToPx(20f).toInt()
            val smallOffset = dpToPx(10f).toInt()
            // E.g. a 1080 px screen at density 3 gives bigOffset 60, smallOffset 30, cardWidth 960
            // and cardWidthPlusOffset 990. With 3 cards maxScrollBound is 120 + 2970 = 3090.
            val cardWidth = screenSize.x - bigOffset * 2
            val cardWidthPlusOffset = cardWidth + smallOffset
            var curPosIdx = 0
            // The row starts again at its first card, and so does the card a check goes on.
            curCardIdx = 0
            // Used only as the "scroll to the end" target; smoothScrollTo limits it to the real
            // scroll range.
            val maxScrollBound = bigOffset * 2 + cardWidthPlusOffset * cardList.size

            // lastX is the scroll position at ACTION_DOWN, compared on ACTION_UP to measure the
            // drag. sizeScrollCard uses -1 for "not measured yet".
            var lastX = 0
            var sizeScrollCard = -1

            val MOVE_LIMIT = 100

            requireView().findViewById<HorizontalScrollView>(R.id.scrollCards).setOnTouchListener { _, event ->

                if (sizeScrollCard == -1) {
                    // Measured lazily on the first touch, when the row has been laid out: content
                    // width minus screen width is the largest scroll offset.
                    sizeScrollCard = requireView().findViewById<HorizontalScrollView>(R.id.scrollCards).getChildAt(0).measuredWidth - screenSize.x
                }

                val curPos = requireView().findViewById<HorizontalScrollView>(R.id.scrollCards).scrollX

                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastX = curPos
                        Log.d("ACTION_DOWN", " $curPos / ${screenSize}bo: $bigOffset cw $cardWidth")
                    }
                    MotionEvent.ACTION_UP -> {
                        Log.d("ACTION_UP", " $curPos / ${screenSize}bo: $bigOffset cw $cardWidth")
                        // A short drag (under 100 px) snaps without changing the selected card.
                        // Near the start it goes to 0, near the end to the last position, and
                        // otherwise back to the current card.
                        if (abs(lastX - curPos)  < MOVE_LIMIT) {    // Скролл не больше константы - ищем ближайшее крайное положение

                            if (curPos < cardWidth / 2) {
                                Log.d("ACTION_UP", "0!!")
                                requireView().findViewById<HorizontalScrollView>(R.id.scrollCards).post {
                                    requireView().findViewById<HorizontalScrollView>(R.id.scrollCards).smoothScrollTo(0,0)
                                }
                            } else
                                if (curPos > (sizeScrollCard - bigOffset - cardWidth)) {
                                Log.d("ACTION_UP", "LAS!!")
                                requireView().findViewById<HorizontalScrollView>(R.id.scrollCards).post {
                                    requireView().findViewById<HorizontalScrollView>(R.id.scrollCards).smoothScrollTo(maxScrollBound,0)
                                }
                            } else {
                                Log.d("ACTION_UP", "ELSE")
                                requireView().findViewById<HorizontalScrollView>(R.id.scrollCards).post {
                                    // The last card snaps to the largest scroll offset; any other
                                    // card snaps to cardWidth times its index, e.g. card 1 of 3 to
                                    // 960 in the example above.
                                    val destPos = if (curPosIdx == numberCards - 1) {
                                        sizeScrollCard
                                    } else {
                                        cardWidth * curPosIdx
                                    }
                                    requireView().findViewById<HorizontalScrollView>(R.id.scrollCards).smoothScrollTo(destPos,0)
                                }
                            }

                        } else {
                            Log.d("ACTION_UP", "MOVE_LIMIT EXCEED")
                            // A longer drag moves one card in the drag direction. At either end
                            // the index is clamped and the listener returns without snapping or
                            // changing curCardIdx.
                            if (curPos < lastX) {
                                curPosIdx--
                                if (curPosIdx < 0) {
                                    curPosIdx = 0
                                    return@setOnTouchListener false
                                }
                            } else {
                                curPosIdx++
                                if (curPosIdx >= numberCards) {
                                    curPosIdx = numberCards - 1
                                    return@setOnTouchListener false
                                }
                            }

                            // The card a check will use follows the snapped position.
                            curCardIdx = curPosIdx
                            Log.d("myLog", "CARD ID X curCardIdx ${curCardIdx}")
                            // Posted so the scroll runs after the scroll view has finished
                            // handling this touch.
                            requireView().findViewById<HorizontalScrollView>(R.id.scrollCards).post {
                                val destPos = if (curPosIdx == numberCards - 1) {
                                    sizeScrollCard
                                } else {
                                    cardWidth * curPosIdx
                                }
                                requireView().findViewById<HorizontalScrollView>(R.id.scrollCards).smoothScrollTo(destPos,0)
                            }


                        }
                    }

                }

                // Returns false so the scroll view still scrolls and flings by itself.
                return@setOnTouchListener false
            }

            // Clearing both the list and the layout keeps a repeated call from showing each card
            // twice.
            if (cardViews == null) {
                cardViews = ArrayList(cardList.size)
            } else {
                cardViews!!.clear()
                requireView().findViewById<LinearLayout>(R.id.layoutCards).removeAllViews()
            }



            for (i in cardList.indices) {
                // Inflated with the layout as parent to get its layout params, but attached by the
                // addView below.
                val child = LayoutInflater.from(ctx).inflate(R.layout.header_card_online_cash, requireView().findViewById<LinearLayout>(R.id.layoutCards), false)
                // Each card view gets its card data, the shared width, its index and the card
                // count.
                cardViews?.add(CardOnlineCashView(child, cardList[i], cardWidth, i, cardList.size))
                requireView().findViewById<LinearLayout>(R.id.layoutCards).addView(child)
            }

        }
    }


    private fun getCards() {
        Log.d("myLog", " getCards ")
        TaxiApi.getBDriverBalances(UserInfo.phone, UserInfo.deviceId, object: ICallbackClientCards {
            override fun Success(cardList : List<ApiResponseClientCards.CardInfo>) {
                // A reply that comes after the driver left the form is dropped; the form asks again
                // when its view is made anew.
                view ?: return
                // Views are built before ids are added; createCards also resets curCardIdx to 0.
                createCards(cardList)

                for (item in cardList) {
                    cardIdList.add(item.id)
                }
            }
            // Failures are silent; the list stays empty and the check button reports that cards
            // could not be loaded.
            override fun fail(error: String) {

            }
            override fun error(throwable: Throwable) {

            }
        })
    }

    /**
     * Full placeholders shown while the phone field is empty; the narrow one fits screens under
     * 330 dp.
     */
    private val narrowScreenHint = "(____) ___-__-__"
    private val wideScreenHint = "(____) ___ - __ - __"
    /**
     * Reformats the phone field on each change. beforeTextChanged records the old length and
     * digits so the layout code can tell whether a separator or a digit was deleted.
     */
    private val phoneWatcher: TextWatcher = object : TextWatcher {
        private var oldLen = 0
        private var oldPhone: String? = null

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            oldLen = s.length
            oldPhone = s.toString().replace("[^0-9]".toRegex(), "")
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Cursor positions and the phone mask depend on the screen width
            if (resources.configuration.screenWidthDp < 330) {
                smallTelephoneLayouts(s, start)
            } else {
                bigTelephoneLayouts(s, start)
            }
        }

        override fun afterTextChanged(s: Editable) {}

        // Lays the digits out as " 912   345-67-89" and computes a cursor position from tables
        // indexed by p, the digit count up to the edit.
        fun smallTelephoneLayouts(s: CharSequence, start: Int) {

            val phoneMask = arrayListOf(
                0, 0,
                1, 3, 6, 6,
                9, 9, 11, 13,
                14, 15, 15
            )
            val phoneMaskUnmask = arrayListOf(
                1, 2, 3, 6, 8, 9,
                11, 12, 14, 15,
                15, 16
            )

            val sep = "-"
            val maxDigits: Int = curCountry.maxLength
            var phone = s.toString()
            var hint: String = narrowScreenHint
            phone = phone.replace("[^0-9]".toRegex(), "")
            // With empty text l is -1, the loop runs zero times and p stays 0.
            val l = Math.min(start, s.length - 1)
            // Number of digits up to the edit position
            var p = 0
            for (n in 0..l) {
                if (Character.isDigit(s[n])) {
                    p++
                }
            }
            val len = s.toString().length
            val digitsLength = phone.length
            var actualP = phone.length

            // Whether we are deleting the separator char
            if (len < oldLen && phone.length == oldPhone!!.length) {
                actualP--
            } else // ... or deleting a digit
                if (len < oldLen && phone.length < oldPhone!!.length) {
                    p++
                }
            if (actualP > maxDigits) actualP = maxDigits
            // E.g. the digits "9123456" (7) give " 912   345-6" and hint "(912)". Ten digits give
            // " 912   345-67-89".
            if (actualP == 0) {
                phone = ""
            } else if (actualP < 3) {
                hint = "("
                phone = " " + phone.substring(0, actualP)
            } else if (actualP == 3) {
                hint = "(" + phone + ")"
                phone = " $phone  "
            } else if (actualP < 6) {
                hint = "(" + phone.substring(0, 3) + ")"
                phone =
                    " " + phone.substring(0, 3) + "   " + phone.substring(
                        3,
                        actualP
                    )
            } else if (actualP < 9) {
                hint = "(" + phone.substring(0, 3) + ")"
                phone =
                    (" " + phone.substring(0, 3) + "   " + phone.substring(3, 6) + sep
                            + phone.substring(6, actualP))
            } else if (actualP < 11) {
                hint = "(" + phone.substring(0, 3) + ")"
                phone =
                    (" " + phone.substring(0, 3) + "   " + phone.substring(3, 6) + sep
                            + phone.substring(6, 8) + sep
                            + phone.substring(8, actualP))
            } else {
                hint = "(" + phone.substring(0, 3) + ")"
                phone =
                    (" " + phone.substring(0, 3) + "   " + phone.substring(3, 6) + sep
                            + phone.substring(6, 8) + sep
                            + phone.substring(8, 10))
            }

            // The hint is rewritten only when it changes. An empty number restores the full
            // placeholder. Otherwise the hint is "(" or "(912)" with indices 1 to 4 (or to the
            // end) transparent, so only the brackets are visible. Span errors are ignored.
            if (hint != requireView().findViewById<TextView>(R.id.phoneHint).text.toString()) {
                if (phone.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.phoneHint).text = hint
                } else {
                    try {
                        val spannable = SpannableString(hint)
                        val color: ForegroundColorSpan = ForegroundColorSpan(Color.TRANSPARENT)
                        spannable.setSpan(
                            color, 1, if (hint.length > 3) 4 else hint.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        requireView().findViewById<TextView>(R.id.phoneHint).setText(spannable, TextView.BufferType.SPANNABLE)
                    } catch (ignored: Exception) {
                    }
                }
            }
            // Writes only when the layout differs. The watcher is removed around setText so the
            // write does not call it again. The cursor comes from phoneMask when the text got
            // shorter and from phoneMaskUnmask otherwise, at index p; with no digits it goes to 0.
            if (phone != requireView().findViewById<EditText>(R.id.phoneNumber).text.toString()) {
                requireView().findViewById<EditText>(R.id.phoneNumber).removeTextChangedListener(this)
                requireView().findViewById<EditText>(R.id.phoneNumber).setText(phone)
                requireView().findViewById<EditText>(R.id.phoneNumber).setSelection(
                    if (digitsLength != 0) {
                        if (phone.length < oldLen) phoneMask[p] else phoneMaskUnmask[p]
                    } else 0
                )
                requireView().findViewById<EditText>(R.id.phoneNumber).addTextChangedListener(this)
            }

        }

        // Same steps as smallTelephoneLayouts, but uses " - " separators and its own cursor
        // tables, giving e.g. " 912   345 - 67 - 89".
        fun bigTelephoneLayouts(s: CharSequence, start: Int) {

            val phoneMask = arrayListOf(
                0, 0,
                1, 3, 6, 6,
                9, 10, 11, 15,
                16, 17, 18
            )
            val phoneMaskUnmask = arrayListOf(
                1, 2, 3, 6, 8, 11,
                13, 14, 18, 19,
                19, 20
            )
            val sep = " - "
            val maxDigits: Int = curCountry.maxLength
            var phone = s.toString()
            var hint: String = wideScreenHint
            phone = phone.replace("[^0-9]".toRegex(), "")
            val l = Math.min(start, s.length - 1)
            // Number of digits up to the edit position
            var p = 0
            for (n in 0..l) {
                if (Character.isDigit(s[n])) {
                    p++
                }
            }
            val len = s.toString().length
            val digitsLength = phone.length
            var actualP = phone.length

            // Whether we are deleting the separator char
            if (len < oldLen && phone.length == oldPhone!!.length) {
                actualP--
            } else // ... or deleting a digit
                if (len < oldLen && phone.length < oldPhone!!.length) {
                    p++
                }
            if (actualP > maxDigits) actualP = maxDigits
            if (actualP == 0) {
                phone = ""
            } else if (actualP < 3) {
                hint = "("
                phone = " " + phone.substring(0, actualP)
            } else if (actualP == 3) {
                hint = "(" + phone + ")"
                phone = " $phone  "
            } else if (actualP < 6) {
                hint = "(" + phone.substring(0, 3) + ")"
                phone = " " + phone.substring(0, 3) + "   " + phone.substring(3, actualP)
            } else if (actualP < 9) {
                hint = "(" + phone.substring(0, 3) + ")"
                phone = " " + phone.substring(0, 3) + "   " + phone.substring(3, 6) + sep + phone.substring(6, actualP)
            } else if (actualP < 11) {
                hint = "(" + phone.substring(0, 3) + ")"
                phone = " " + phone.substring(0, 3) + "   " + phone.substring(3, 6) + sep + phone.substring(6, 8) + sep + phone.substring( 8, actualP)
            } else {
                hint = "(" + phone.substring(0, 3) + ")"
                phone = " " + phone.substring(0, 3) + "   " + phone.substring(3, 6) + sep + phone.substring(6, 8) + sep + phone.substring(8, 10)
            }

            if (hint != requireView().findViewById<TextView>(R.id.phoneHint).text.toString()) {
                if (phone.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.phoneHint).text = hint
                } else {
                    try {
                        val spannable = SpannableString(hint)
                        val color: ForegroundColorSpan = ForegroundColorSpan(Color.TRANSPARENT)
                        spannable.setSpan(color, 1, if (hint.length > 3) 4 else hint.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        requireView().findViewById<TextView>(R.id.phoneHint).setText(spannable,
                            TextView.BufferType.SPANNABLE)
                    } catch (ignored: Exception) {
                    }
                }
            }
            if (phone != requireView().findViewById<EditText>(R.id.phoneNumber).text.toString()) {
                requireView().findViewById<EditText>(R.id.phoneNumber).removeTextChangedListener(this)
                requireView().findViewById<EditText>(R.id.phoneNumber).setText(phone)
                requireView().findViewById<EditText>(R.id.phoneNumber).setSelection(if (digitsLength != 0) { if (phone.length < oldLen) phoneMask[p] else phoneMaskUnmask[p] } else 0)
                requireView().findViewById<EditText>(R.id.phoneNumber).addTextChangedListener(this)
            }

        }
    }


    /**
     * Loops backStackEntryCount − 1 times. popBackStack is asynchronous, so the pops take effect
     * after this call returns and leave only the bottom entry.
     */
    private fun cleanBackStack() {
        activity?.supportFragmentManager?.apply {
            for (i in 1 until backStackEntryCount) {
                popBackStack()
            }
        }
    }


    override fun show() {
        // show, hide and isCurrentScreenVisible all use rootLayout's visibility; requireView
        // throws when the fragment has no view.
        requireView().findViewById<RelativeLayout>(R.id.rootLayout).visibility = View.VISIBLE
    }

    override fun hide() {
        requireView().findViewById<RelativeLayout>(R.id.rootLayout).visibility = View.GONE
    }

    override fun isCurrentScreenVisible(): Boolean {
        return requireView().findViewById<RelativeLayout>(R.id.rootLayout).visibility == View.VISIBLE
    }

}
