/*
 * Fills one card's view from a CardInfo and keeps it in step with later data. The constructor
 * looks up the child views, sets the root's width, and wires the loading spinner to pass the card
 * id to onUpdateClick. It then runs update, which can be called again with fresh card data. update
 * shows or hides the deposit and withdraw buttons, formats the balance through updateBalance,
 * starts the logo download, tints the card, picks text colours by brightness, and marks this
 * card's place among the indicator squares. updateBalance can also be called on its own, and the
 * frozen amount passed to it sets both the card height and the available sum shown.
 */
package cards.baranka.utility

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import cards.baranka.R
import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.data.downloader.DownloadImageTaskCard
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.custom_views.LoadingSpinner
import cards.baranka.presentation.utils.AppState
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * cardIdx is this card's position and totalCards the number of cards; together they drive the
 * indicator squares in update.
 */
class CardViews(
    root: View,
    var card: ApiResponseClientCards.CardInfo,
    cardWidth: Int,
    private val cardIdx: Int,
    private val totalCards: Int,
    private val onUpdateClick: (String) -> Unit
) {
    private var icon = root.findViewById<ImageView>(R.id.card_icon)
    private var buttonIn = root.findViewById<Button>(R.id.button_card_2)
    private var buttonOut = root.findViewById<Button>(R.id.button_card)
    private var lineSeparator = root.findViewById<View>(R.id.lineSeparator)
    /**
     * Holds the same card_layout view as cardRelativeLayout: this reference is tinted in update,
     * and the other has its height changed.
     */
    private var cardLayout = root.findViewById<View>(R.id.card_layout)
    private var cardRelativeLayout = root.findViewById<RelativeLayout>(R.id.card_layout)
    private var cardCardView = root.findViewById<View>(R.id.card_view)
    private var balance = root.findViewById<TextView>(R.id.card_balance)
    private var frozenBalanceContainer =
        root.findViewById<LinearLayout>(R.id.card_frozen_balance_container)
    private var frozenBalance = root.findViewById<TextView>(R.id.card_frozen_balance)
    private var loadingSpinner = root.findViewById<LoadingSpinner>(R.id.loadingSpinner)
    private var number = root.findViewById<TextView>(R.id.card_code)
    /**
     * Eight indicator squares, so at most eight positions can be marked.
     */
    private val squares = arrayOf(
        root.findViewById<ImageView>(R.id.square_0),
        root.findViewById<ImageView>(R.id.square_1),
        root.findViewById<ImageView>(R.id.square_2),
        root.findViewById<ImageView>(R.id.square_3),
        root.findViewById<ImageView>(R.id.square_4),
        root.findViewById<ImageView>(R.id.square_5),
        root.findViewById<ImageView>(R.id.square_6),
        root.findViewById<ImageView>(R.id.square_7)
    )

    init {
        icon.setImageBitmap(null)
        val params = root.layoutParams
        params.width = cardWidth
        root.layoutParams = params

        // A tap starts the animation even when the card has no id, and in that case onUpdateClick
        // isn't called.
        loadingSpinner.setOnClickListener {
            loadingSpinner.startAnimation()
            card.id?.let { cardId -> onUpdateClick(cardId) }
        }

        // update runs last, so every view above is already found and the root is already sized.
        update(card)
    }

    private fun brightnessCheck(color: Int) {
        // Weighted brightness in the range 0..1, with green counting most. Pure red (255,0,0)
        // gives 0.299, so its text turns white, while mid grey (128,128,128) gives about 0.502 and
        // keeps the layout's own colours.
        val brightness =
            (Color.red(color) / 255f * 299 + Color.green(color) / 255f * 587 + Color.blue(color) / 255f * 114) / 1000
        if (brightness < 0.5f) {
            balance.setTextColor(Color.WHITE)
            number.setTextColor(Color.WHITE)
            lineSeparator.setBackgroundColor(Color.WHITE)
            loadingSpinner.setImageResource(R.drawable.item_progress_white)
        }
    }

    /**
     * Both arguments are decimal texts with a dot, and an empty frozen text counts as zero. The
     * card height and the frozen row are set first; then the balance is written as a space-grouped
     * integer, up to two fraction digits after a comma, and the rouble sign.
     */
    fun updateBalance(newBalance: String, newFrozenBalance: String) {
        var newBalanceFin = newBalance
        Log.d("myLog"," updateBalance ")
        if (!checkFrozenBalanceEqualsZero(newFrozenBalance)) {
            cardRelativeLayout.layoutParams.height = AuthorizeActivity.dpToPx(200)
            cardCardView.layoutParams.height = AuthorizeActivity.dpToPx(200)
            showFrozenBalance(newFrozenBalance)
            try {
                // The shown balance is the available amount, that is the balance minus the frozen
                // part, in decimal arithmetic so large balances keep every kopeck.
                newBalanceFin = (newBalanceFin.toBigDecimal() - newFrozenBalance.toBigDecimal()).toPlainString()
                try {
                    // The difference takes the longer fraction of the two and may carry one decimal
                    // digit, so "150.5" is padded to "150.50"; "100.0" becomes "100.00", which the
                    // decimal step below then drops.
                    if (newBalanceFin.split(".")[1].length == 1) {
                        newBalanceFin += "0"
                    }
                } catch (e: Exception) {
                    Log.d("myLog"," updateBalance Exception "+e)
                }
            } catch (e: Exception) {
                // If either text isn't a decimal, for instance an empty balance beside a nonzero
                // frozen one, the balance becomes empty and is shown as 0.
                newBalanceFin = ""
                Log.d("myLog"," updateBalance Exception "+e)
            }

        } else {
            // A frozen amount back at zero drops its row, and the card its 200dp height.
            cardRelativeLayout.layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT
            cardCardView.layoutParams.height = AuthorizeActivity.dpToPx(190)
            frozenBalanceContainer.visibility = GONE
        }
        // Trailing empty pieces are dropped, so "" gives no parts at all and "150" gives one.
        val parts = newBalanceFin.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // integer part grouped by three digits
        val intPart = StringBuilder()
        try {
            var n = parts[0].length
            // The first group takes the leftover digits so the rest come in threes: "1234567" goes
            // 1, 234, 567 and prints "1 234 567".
            var end = if (n % 3 == 0) 3 else n % 3
            var start = 0
            while (n > 0) {
                intPart.append(parts[0].substring(start, end))
                n -= end - start
                if (n > 0) {
                    intPart.append(" ")
                }
                start = end
                end += 3
            }
        } catch (e: Exception) {
            // An empty text splits to no parts, so parts[0] throws and the balance shows 0.
            intPart.append(if (parts.size != 0) parts[0] else 0)
        }

        val fracPart = StringBuilder(",")
        // A fraction of exactly "00" is dropped along with its comma. Longer fractions are cut,
        // not rounded, to two digits, so "1234.567" shows as "1 234,56 ₽ ".
        if (parts.size > 1 && parts[1] != "00") {
            if (parts[1].length > 2) {
                var i = 0
                for (c in parts[1]) {
                    if (i >= 2) break
                    fracPart.append(c)
                    i++
                }
            } else {
                fracPart.append(parts[1])
            }
        } else fracPart.setLength(0)

        fracPart.append(" ₽ ")
        balance.text = intPart.toString() + fracPart.toString()
    }

    private fun checkFrozenBalanceEqualsZero(newFrozenBalance: String) =
        ((if (newFrozenBalance != "") newFrozenBalance.toFloat() else 0f) * 100).toInt() == 0

    private fun showFrozenBalance(newFrozenBalance: String) {
        frozenBalanceContainer.visibility = VISIBLE
        // Uses the same grouping and fraction rules as updateBalance, but the frozen text gets no
        // padding, so "5.5" shows as "5,5 ₽ ".
        val parts = newFrozenBalance.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // integer part grouped by three digits
        val intPart = StringBuilder()
        try {
            var n = parts[0].length
            var end = if (n % 3 == 0) 3 else n % 3
            var start = 0
            while (n > 0) {
                intPart.append(parts[0].substring(start, end))
                n -= end - start
                if (n > 0) {
                    intPart.append(" ")
                }
                start = end
                end += 3
            }
        } catch (e: Exception) {
            intPart.append(if (parts.size != 0) parts[0] else 0)
        }

        val fracPart = StringBuilder(",")
        if (parts.size != 1 && parts[1] != "00") {
            if (parts[1].length > 2) {
                var i = 0
                for (c in parts[1]) {
                    if (i >= 2) break
                    fracPart.append(c)
                    i++
                }
            } else {
                fracPart.append(parts[1])
            }
        } else fracPart.setLength(0)

        fracPart.append(" ₽ ")
        frozenBalance.text = intPart.toString() + fracPart.toString()
    }

    /**
     * Any value other than 1 in canDeposit or canWithdraw hides the matching button.
     */
    fun update(card: ApiResponseClientCards.CardInfo) {
        // Kept, so a later single-balance refresh subtracts this card's frozen amount, not the first one.
        this.card = card
        when (card.canDeposit) {
            1 -> {
                buttonIn.visibility = VISIBLE
                buttonIn.setOnClickListener {
                    // The card id is stored in MainActivity before the state changes, and it is
                    // empty when the card has none.
                    MainActivity.currentCardsIdInScreen = card.id ?: ""
                    MainActivity.setAppState(AppState.In)
                }
            }
            else -> {
                buttonIn.visibility = GONE
            }
        }
        when (card.canWithdraw) {
            1 -> {
                buttonOut.visibility = VISIBLE
                buttonOut.setOnClickListener {
                    MainActivity.currentCardsIdInScreen = card.id ?: ""
                    MainActivity.setAppState(AppState.Out)
                }
            }
            else -> {
                buttonOut.visibility = GONE
            }
        }
        // Null amounts are passed as empty text: a null frozen amount counts as zero, and a null
        // balance with no frozen part shows as "0 ₽ ".
        updateBalance(card.balance ?: "", card.balanceFrozen ?: "")

        // The logo URL, the icon and a main-thread Handler go to DownloadImageTaskCard; init
        // cleared the icon before the first call.
        DownloadImageTaskCard().execute(
            DownloadImageTaskCard.ImageCardData(
                card.logoUrl,
                icon,
                Handler(Looper.getMainLooper())
            )
        )

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var updateTime = Calendar.getInstance().time
        try {
            updateTime = sdf.parse(card.updateTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        val cal = Calendar.getInstance()
        cal.time = updateTime

        number.text = card.cardNumber

        // Color.parseColor throws IllegalArgumentException for colour text it doesn't recognise.
        val colorInt = Color.parseColor(card.colorHex)
        // SRC_ATOP paints the colour only over the background's drawn pixels, so the background
        // keeps its shape.
        cardLayout.background.setColorFilter(colorInt, PorterDuff.Mode.SRC_ATOP)
        brightnessCheck(colorInt)

        // With 3 cards and cardIdx 1, squares 0 to 2 show with square 1 opaque, and squares 3 to 7
        // are hidden. With more than eight cards only eight show, and a cardIdx of 8 or more
        // lights none of them.
        val toShow = kotlin.math.min(totalCards, squares.size)
        for (i in 0 until toShow) {
            squares[i].visibility = VISIBLE
            squares[i].alpha = if (i == cardIdx) 1f else .3f
        }
        // Runs nothing when toShow is 8.
        for (i in toShow..squares.size - 1) {
            squares[i].visibility = GONE
        }
    }
}
