/*
 * Fills one card view when constructed, with no methods to call afterwards. The init block sets
 * the view's width, tints the card background with the card colour, and turns the number text
 * white on dark colours. It also loads the logo with Picasso and shows up to eight indicator
 * squares that mark this card's position among totalCards. The root view must contain every id
 * looked up here.
 */
package cards.baranka.utility

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cards.baranka.R
import cards.baranka.data.dataModels.ApiResponseClientCards

import com.squareup.picasso.Picasso
import com.squareup.picasso.Picasso.Priority.NORMAL

import kotlin.math.min

class CardOnlineCashView(
    rootView: View,
    private val card: ApiResponseClientCards.CardInfo,
    cardWidth: Int,
    private val cardIdx: Int,
    private val totalCards: Int
) {

    private val number: TextView
    private val logo: ImageView
    private val cardLayout: View
    private val icon: ImageView
    private val squares: Array<ImageView>

    init {
        number = rootView.findViewById(R.id.card_code)
        cardLayout = rootView.findViewById(R.id.card_layout)
        icon = rootView.findViewById(R.id.card_icon)
        logo = rootView.findViewById(R.id.card_logo)
        // Clears any bitmap the icon view already holds.
        icon.setImageBitmap(null)
        val layoutParams = rootView.layoutParams
        layoutParams.width = cardWidth
        rootView.layoutParams = layoutParams
        squares = arrayOf(
            rootView.findViewById(R.id.square_0),
            rootView.findViewById(R.id.square_1),
            rootView.findViewById(R.id.square_2),
            rootView.findViewById(R.id.square_3),
            rootView.findViewById(R.id.square_4),
            rootView.findViewById(R.id.square_5),
            rootView.findViewById(R.id.square_6),
            rootView.findViewById(R.id.square_7)
        )
        // parseColor throws if colorHex is not a colour string it accepts.
        val cardColor = Color.parseColor(card.colorHex)
        // SRC_ATOP keeps the background's shape and transparency and replaces its colour.
        cardLayout.background.setColorFilter(cardColor, PorterDuff.Mode.SRC_ATOP)
        brightnessCheck(cardColor)
        number.text = card.cardNumber
        // With a null or empty URL the logo view is left unchanged.
        if (card.logoUrl != null && card.logoUrl!!.isNotEmpty()) {
            Picasso.get().load(card.logoUrl)
                .fit().centerInside()
                .priority(NORMAL)
                .into(logo)
        }
        // With totalCards = 3 and cardIdx = 1, squares 0 to 2 are shown, square 1 at full opacity
        // and the others at 0.3, and squares 3 to 7 are hidden. Above eight cards only eight
        // squares appear, and a cardIdx of 8 or more highlights none of them.
        val nrOfSquares = min(this.totalCards, 8)
        for (i in 0 until nrOfSquares) {
            squares[i].visibility = View.VISIBLE
            squares[i].alpha = if (i == this.cardIdx) 1F else 0.3F
        }
        for (i in nrOfSquares..7) {
            squares[i].visibility = View.GONE
        }
    }


    // Uses white text on dark card backgrounds.
    private fun brightnessCheck(color: Int) {
        // Weighted luma scaled to 0–1. Pure blue (0,0,255) gives 0.114 and turns the text white.
        // Yellow (255,255,0) gives 0.886 and leaves the text colour as it is.
        val brightness: Float =
            (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255
        if (brightness < 0.5) {
            number.setTextColor(Color.WHITE);
        }
    }

}
