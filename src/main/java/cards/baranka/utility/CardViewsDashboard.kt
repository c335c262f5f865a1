/*
 * Binds one card's dashboard view to a CardInfo and re-binds it whenever update is called again.
 * The constructor finds the child views, sets the root's width, and makes the loading spinner ask
 * for a refresh through onUpdateClick with the card id. It then calls update, which sets up the
 * deposit and withdraw buttons, the balance text, the logo download, the number, the tint, the
 * text contrast and the page squares. updateBalance is public, so a caller can refresh only the
 * amounts, and it subtracts any frozen amount from the balance before formatting it.
 */
package cards.baranka.utility

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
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

class CardViewsDashboard(
        root: View,
        var card: ApiResponseClientCards.CardInfo,
                         cardWidth: Int,
                         private val cardIdx: Int,
                         private val totalCards: Int,
                         private val onUpdateClick: (String) -> Unit) {
    private val icon: ImageView = root.findViewById<View>(R.id.card_icon) as ImageView
    private val buttonIn: Button = root.findViewById<View>(R.id.button_card_2) as Button
    private val buttonOut: Button = root.findViewById<View>(R.id.button_card) as Button
    private val lineSeparator: View = root.findViewById<View>(R.id.lineSeparator)
    private val cardLayout: View = root.findViewById<View>(R.id.card_layout)
    /**
     * This is the same view as cardLayout, cast so that updateBalance can change its height.
     */
    private val cardRelativeLayout: RelativeLayout = root.findViewById<View>(R.id.card_layout) as RelativeLayout
    private val cardCardView: View = root.findViewById<View>(R.id.card_view)

    init {
        // Clears any bitmap already on the icon before update starts the logo download.
        icon.setImageBitmap(null)
    }

    private val balance: TextView = root.findViewById<View>(R.id.card_balance) as TextView

    private val frozenBalanceContainer: LinearLayout = root.findViewById<View>(R.id.card_frozen_balance_container) as LinearLayout
    private val frozenBalance: TextView = root.findViewById<View>(R.id.card_frozen_balance) as TextView

    private val loadingSpinner: LoadingSpinner = root.findViewById<View>(R.id.loadingSpinner) as LoadingSpinner

    init {
        // The root must already have layout params, such as those set when it is inflated into a
        // parent, or this line throws a NullPointerException.
        val layoutParams = root.layoutParams
        layoutParams.width = cardWidth
        root.layoutParams = layoutParams
    }
    private val number: TextView = root.findViewById<View>(R.id.card_code) as TextView

    private val squares: Array<ImageView?> = arrayOfNulls(8);
    init {
        squares[0] = root.findViewById<View>(R.id.square_0) as ImageView
        squares[1] = root.findViewById<View>(R.id.square_1) as ImageView
        squares[2] = root.findViewById<View>(R.id.square_2) as ImageView
        squares[3] = root.findViewById<View>(R.id.square_3) as ImageView
        squares[4] = root.findViewById<View>(R.id.square_4) as ImageView
        squares[5] = root.findViewById<View>(R.id.square_5) as ImageView
        squares[6] = root.findViewById<View>(R.id.square_6) as ImageView
        squares[7] = root.findViewById<View>(R.id.square_7) as ImageView
    }

    /**
     * Init blocks and property initializers run in declaration order, so every view that update
     * touches is declared above this block; a view moved below it would still be null when update
     * runs.
     */
    init {
        loadingSpinner.setOnClickListener {
            loadingSpinner.startAnimation()
            // With a null id the spinner still starts animating, but no refresh is requested.
            card.id?.let {
                onUpdateClick(it)
            }
        }
        update(card)
    }

    private fun brightnessCheck(color: Int) {
        // Weighted luminance scaled to 0..1: pure blue gives 114/1000 = 0.114 and turns the text
        // white, while yellow (255,255,0) gives 0.886 and leaves the existing colors unchanged.
        val brightness = (Color.red(color) / 255f * 299 + Color.green(color) / 255f * 587 + Color.blue(color) / 255f * 114) / 1000f
        if (brightness < 0.5f) {
            balance.setTextColor(Color.WHITE)
            number.setTextColor(Color.WHITE)
            lineSeparator.setBackgroundColor(Color.WHITE)
            loadingSpinner.setImageResource(R.drawable.item_progress_white)
        }
    }

    fun updateBalance(newBalance: String, newFrozenBalance: String) {
        Log.d("myLog", " updateBalance ")
        var balanceV: String = newBalance
        if (!checkFrozenBalanceEqualsZero(newFrozenBalance)) {
            // A nonzero frozen amount needs an extra line, so both card containers grow to 200dp.
            cardRelativeLayout.layoutParams.height = AuthorizeActivity.dpToPx(200)
            cardCardView.layoutParams.height = AuthorizeActivity.dpToPx(200)
            showFrozenBalance(newFrozenBalance)
            try {
                // Decimal arithmetic keeps every kopeck of large balances; the difference takes the
                // longer fraction of the two, e.g. 1000.5 - 200 gives "800.5", padded below to "800.50".
                balanceV =
                        (balanceV.toBigDecimal() - newFrozenBalance.toBigDecimal()).toPlainString()
                // A whole-number result such as 800 - 200 = "600" has no fraction, so this index
                // throws; the generic catch below keeps "600" as the balance.
                if (balanceV.split(".")[1].length == 1) {
                    balanceV += "0"
                }
            } catch (e: NumberFormatException) {
                // If either amount is not a number, the balance becomes empty.
                balanceV = ""
                Log.d("myLog", " updateBalance Exception $e")
            } catch (e: Exception) {
                Log.d("myLog", " updateBalance Exception $e")
            }
        } else {
            // A frozen amount back at zero drops its line, and the card its 200dp height.
            cardRelativeLayout.layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT
            cardCardView.layoutParams.height = AuthorizeActivity.dpToPx(190)
            frozenBalanceContainer.visibility = View.GONE
        }
        val intPart: String =
                try {
                    var chunked = ""
                    val parts = balanceV.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    var length = parts[0].length
                    var start = 0
                    // Groups digits from the left, and the first group holds the remainder:
                    // "1234567" has length 7, so the groups are "1", "234", "567", giving "1 234
                    // 567"; "-1234" gives "-1 234".
                    var end = if (length % 3 == 0) 3 else length % 3
                    val stringBuilder = StringBuilder()
                    while (length > 0) {
                        stringBuilder.append(parts[0].substring(start, end))
                        length -= end - start
                        if (length > 0) {
                            stringBuilder.append(" ")
                        }
                        start = end
                        end += 3
                    }
                    chunked += stringBuilder.toString()
                    chunked
                }catch (e:Exception){
                    val parts = balanceV.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if(parts.isNotEmpty()) parts[0] else "0"
                }
        val balArr = balanceV.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // No fraction, or "00", shows only the ruble sign; longer fractions are cut, not rounded,
        // to two digits: "12.345" shows ",34". An empty balance has no parts and shows "0 ₽".
        val fracPart = if(balArr.size <= 1 || balArr[1] == "00") " \u20BD " else
            if (balArr[1].length > 2) ",${balArr[1].filterIndexed { index, _ -> index <2 }} \u20BD " else
                ",${balArr[1]} \u20BD "
        balance.text = intPart + fracPart
    }

    fun update(card: ApiResponseClientCards.CardInfo) {
        // Kept, so a later single-balance refresh subtracts this card's frozen amount, not the first one.
        this.card = card
        // Only a value of exactly 1 shows the button; a null or any other value hides it.
        if (card.canDeposit == null || card.canDeposit!! != 1) buttonIn.visibility = View.GONE
        else {
            buttonIn.visibility = View.VISIBLE
            // The listener is replaced on each update, so it captures the newest card.
            buttonIn.setOnClickListener {
                // Stores this card's id, or an empty string if it is null, in MainActivity before
                // the app state switches.
                MainActivity.currentCardsIdInScreen = card.id ?: ""
                MainActivity.setAppState(AppState.In)
            }
        }
        if (card.canWithdraw == null || card.canWithdraw!! != 1) buttonOut.visibility = View.GONE
        else {
            buttonOut.visibility = View.VISIBLE
            buttonOut.setOnClickListener {
                MainActivity.currentCardsIdInScreen = card.id ?: ""
                MainActivity.setAppState(AppState.Out)
            }
        }
        updateBalance(card.balance?: "",
            card.balanceFrozen?: "")

        val downloadImageTask = DownloadImageTaskCard()
        // A new task runs for each update, and it gets the target icon and a Handler on the main
        // looper.
        downloadImageTask.execute(DownloadImageTaskCard.ImageCardData(card.logoUrl, icon, Handler(
                Looper.getMainLooper())))
        // Falls back to the current time when updateTime does not parse as "yyyy-MM-dd HH:mm:ss".
        var date = Calendar.getInstance().time
        try {
            date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(card.updateTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        val updateCalendar = Calendar.getInstance()
        updateCalendar.time = date
        number.text = card.cardNumber
        // Color.parseColor throws IllegalArgumentException for text that is not a color such as
        // "#RRGGBB" or "#AARRGGBB".
        val cardColor = Color.parseColor(card.colorHex)
        // SRC_ATOP tints only the background's existing pixels, so its shape and transparency are
        // kept.
        cardLayout.background.setColorFilter(cardColor, PorterDuff.Mode.SRC_ATOP)
        brightnessCheck(cardColor)
        // At most eight squares are shown. With totalCards 3 and cardIdx 1, squares 0 to 2 are
        // visible, square 1 is opaque, the other two are at 0.3, and squares 3 to 7 are gone. With
        // cardIdx 9 of 12 cards, no square is highlighted.
        val totalCardsTmp = Math.min(totalCards, 8)
        for (i in 0..<totalCardsTmp) {
            squares[i]!!.visibility = View.VISIBLE
            squares[i]!!.alpha = if(i == cardIdx) 1f else 0.3f
        }
        for (i in totalCardsTmp..7) {
            squares[i]!!.visibility = View.GONE
        }
    }

    private fun checkFrozenBalanceEqualsZero(frozenData: String): Boolean {
        // An empty string counts as zero, and text that is not a number throws
        // NumberFormatException out of updateBalance.
        val frozenVal = if(frozenData != "") frozenData.toFloat() else 0f
        // The amount is truncated to hundredths, so "0.004" gives 0.4, which becomes 0 and counts
        // as zero, as does "-0.009".
        return (frozenVal*100).toInt() == 0
    }

    /**
     * Formats the amount with the same grouping and fraction rules as the balance in
     * updateBalance.
     */
    private fun showFrozenBalance(frozenData: String) {
        frozenBalanceContainer.visibility = View.VISIBLE
        val intPart: String =
            try {
                var chunked = ""
                val parts = frozenData.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var length = parts[0].length
                var start = 0
                var end = if (length % 3 == 0) 3 else length % 3
                val stringBuilder = StringBuilder()
                while (length > 0) {
                    stringBuilder.append(parts[0].substring(start, end))
                    length -= end - start
                    if (length > 0) {
                        stringBuilder.append(" ")
                    }
                    start = end
                    end += 3
                }
                chunked += stringBuilder.toString()
                chunked
            }catch (e:Exception){
                val parts = frozenData.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if(parts.isNotEmpty()) parts[0] else "0"
            }
        val balArr = frozenData.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // This is only reached with a nonzero amount, so frozenData is never empty here.
        val fracPart = if(balArr.size == 1 || balArr[1] == "00") " \u20BD " else
            if (balArr[1].length > 2) ",${balArr[1].filterIndexed { index, _ -> index <2 }} \u20BD " else
                ",${balArr[1]} \u20BD "
        frozenBalance.text = intPart + fracPart
    }
}
