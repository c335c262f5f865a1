/*
 * Drives the taxi driver's active-order panel: it offers an incoming order with a looping ringtone
 * and a 30-second shrinking-overlay countdown on the accept button, then steps the order through
 * to-client, waiting, with-client and finished states. newOrder binds the order and starts the
 * countdown and sound; accepting reports ACCEPT_ORDER through onUpdateOrderStateListener, and
 * updateOrderState lays out each state's panels, address highlights and navigator intent before
 * recording it in orderState. If the countdown ends first, the order is cancelled with
 * CANCEL_ACCEPT. A collapse button toggles the status panel and fades its gradient background
 * toward white.
 */
package cards.baranka.presentation.screens.taxi

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cards.baranka.R
import cards.baranka.data.local.OrderState
import cards.baranka.presentation.screens.ScreenView

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * Every view field below is resolved with findView while the object is constructed, so the views
 * exist before init runs.
 */
class TaxiActiveOrderScreen(view: LinearLayout) : ScreenView<LinearLayout>(view) {

    companion object {
        private const val TAG: String = "TAXI_ACTIVE_ORDER"
    }

    /**
     * Set by newOrder and cleared on NONE, CANCEL_ACCEPT and FINISHED; the collapse address and
     * the navigator intents read it through safe calls.
     */
    var currentOrder: Order? = null
    /**
     * Written at the end of updateOrderState; the next-status button reads it to decide which
     * state follows.
     */
    var orderState: OrderState = OrderState.NONE
    /**
     * Receives the new state before the UI changes when notify is true, and ACCEPT_ORDER straight
     * from the accept button.
     */
    var onUpdateOrderStateListener: (OrderState) -> Unit = {}

    private val collapseButton: FrameLayout = findView(R.id.active_order_collapse_button_layout)
    private val collapseToggleIcon: ImageView = findView(R.id.active_order_collapse_icon)
    private val collapseText: TextView = findView(R.id.active_order_collapse_text)
    private val collapseAddressScreen = TaxiAddressScreen(findView(R.id.active_order_collapse_address_layout))
    private val changeStatusExpandableLayout: ExpandableLayout = findView(R.id.active_order_change_status_expandable_layout)
    private val changeStatusButtonsLayout: LinearLayout = findView(R.id.active_order_change_status_buttons_layout)
    private val changeStatusLayout: LinearLayout = findView(R.id.active_order_change_status_layout)
    private val navigatorButton: LinearLayout = findView(R.id.active_order_navigator_button)
    private val nextStatusButton: Button = findView(R.id.active_order_next_status_button)
    private val acceptButtonFrameLayout: FrameLayout = findView(R.id.active_order_accept_button_layout)
    private val acceptButtonOverlay: LinearLayout = findView(R.id.active_order_accept_button_overlay)
    private val acceptButtonPrice: TextView = findView(R.id.active_order_accept_text_view)
    private val acceptButton: Button = findView(R.id.active_order_accept_button)

    private val fromAddressScreen = TaxiAddressScreen(findView(R.id.active_order_address_from_layout))
    private val toAddressScreen = TaxiAddressScreen(findView(R.id.active_order_address_to_layout))

    /**
     * startSound adds only when the list is empty, so it holds at most one player at a time.
     */
    private val mediaPlayers = mutableListOf<MediaPlayer>()

    /**
     * Shared by all orders; startAcceptButtonOverlay replaces its listeners each time, and the
     * TO_CLIENT branch strips them before ending it.
     */
    private val acceptOrderAnimator: ValueAnimator = ValueAnimator()
    private val collapseBackgroundEvaluator = ArgbEvaluator()
    private val gradientStartColor: Int = color(R.color.taxi_collapse_button_start)
    private val gradientEndColor: Int = color(R.color.taxi_collapse_button_end)
    private val rippleColor: Int = color(R.color.taxi_collapse_button_ripple)
    private val whiteColor: Int = Color.WHITE

    init {
        // Kept VISIBLE but transparent so the expansion listener can fade it in purely through
        // alpha.
        collapseAddressScreen.screenView.alpha = 0.0f
        collapseAddressScreen.screenView.visibility = View.VISIBLE

        fromAddressScreen.fromLabel()
        fromAddressScreen.active()
        toAddressScreen.toLabel()
        collapseAddressScreen.active()

        collapseButton.setOnClickListener{
            changeStatusExpandableLayout.toggle()
            // The listener is set again on every click. Inverting the fraction means a reported 0
            // becomes 1: icon rotated 180°, collapse text hidden, collapsed address fully shown
            // and a white background; a reported 0.5 gives 90° and half alpha on both.
            changeStatusExpandableLayout.setOnExpansionUpdateListener { expansionFraction, _ ->
                val expansionFraction = 1 - expansionFraction
                val backgroundDrawable = getCollapseButtonBackgroundDrawable(expansionFraction)

                collapseButton.background = backgroundDrawable

                collapseToggleIcon.rotation = 180 * expansionFraction
                collapseText.alpha = 1 - expansionFraction
                collapseAddressScreen.screenView.alpha = expansionFraction
            }
        }

        // Only logs; initOrder replaces this listener with the one that reports acceptance.
        acceptButton.setOnClickListener {
            Log.i("active order", "accept clicked")
        }

        // Gives the animator a flat 0 to 0 range until startAcceptButtonOverlay sets 0 to 1.
        acceptOrderAnimator.setFloatValues(0.0f, 0.0f)
    }

    /**
     * Calling it again while a ringtone plays does not add a second player, because startSound
     * returns early when one exists.
     */
    fun newOrder(order: Order) {
        Log.i(TAG, "newOrder $order")
        currentOrder = order

        collapseButton.visibility = View.GONE
        screenView.visibility = View.VISIBLE
        acceptButtonFrameLayout.visibility = View.VISIBLE
        changeStatusButtonsLayout.visibility = View.GONE

        startAcceptButtonOverlay()
        initOrder(order)
        startSound()
    }

    /**
     * Both addresses start inactive. A fix price of 350 shows "ПРИНЯТЬ ЗА 350₽"; any other price
     * type adds a tilde, "ПРИНЯТЬ ЗА ~350₽".
     */
    fun initOrder(order: Order) {
        fromAddressScreen.setAddress(order.fromAddress.name)
        fromAddressScreen.inactive()
        toAddressScreen.setAddress(order.toAddress.name)
        toAddressScreen.inactive()

        val orderCost = when(order.priceType) {
            PriceType.fix -> order.price.toString()
            else -> "~${order.price}"
        }
        acceptButtonPrice.text = "ПРИНЯТЬ ЗА ${orderCost}₽"
        acceptButton.setOnClickListener {
            // Dropping the end listener keeps the running countdown from firing CANCEL_ACCEPT; the
            // update listener keeps redrawing until the TO_CLIENT branch removes it.
            acceptOrderAnimator.removeAllListeners()
            onUpdateOrderStateListener.invoke(OrderState.ACCEPT_ORDER)
            stopSound()
        }

        // Advances TO_CLIENT to WAITING_CLIENT to WITH_CLIENT to FINISHED, notifying the listener
        // each time; any other state makes the button do nothing.
        nextStatusButton.setOnClickListener {
            when(orderState) {
                OrderState.TO_CLIENT -> {
                    updateOrderState(OrderState.WAITING_CLIENT)
                }
                OrderState.WAITING_CLIENT -> {
                    updateOrderState(OrderState.WITH_CLIENT)
                }
                OrderState.WITH_CLIENT -> {
                    updateOrderState(OrderState.FINISHED)
                }
                else -> {}
            }
        }
    }

    /**
     * notify = false lets a caller apply a state to the UI without echoing it back to
     * onUpdateOrderStateListener.
     */
    fun updateOrderState(newState: OrderState, notify: Boolean = true) {
        Log.i(TAG, "updateOrderSate $newState")
        if (notify) {
            onUpdateOrderStateListener.invoke(newState)
        }
        when(newState) {
            OrderState.NONE, OrderState.CANCEL_ACCEPT -> {
                navigatorButton.setOnClickListener(null)
                screenView.visibility = View.GONE
                currentOrder = null
                stopSound()
            }
            OrderState.ACCEPT_ORDER -> {
                // The nested call notifies TO_CLIENT and lays that state out; when it returns, the
                // assignment at the end of this call stores ACCEPT_ORDER in orderState.
                updateOrderState(OrderState.TO_CLIENT)
            }
            OrderState.TO_CLIENT -> {
                screenView.visibility = View.VISIBLE
                nextStatusButton.text = screenView.resources.getString(R.string.taxi_status_to_client)
                changeStatusButtonsLayout.visibility = View.VISIBLE
                acceptButtonFrameLayout.visibility = View.GONE
                collapseButton.visibility = View.VISIBLE

                fromAddressScreen.active()
                collapseAddressScreen.setAddress(currentOrder?.fromAddress?.name ?: "")

                // end() jumps to the final value and fires onAnimationEnd, so the listeners are
                // removed first to avoid one last overlay redraw and a CANCEL_ACCEPT.
                acceptOrderAnimator.removeAllUpdateListeners()
                acceptOrderAnimator.removeAllListeners()
                acceptOrderAnimator.end()

                navigatorButton.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Pickup coordinates as a geo URI, e.g. "geo:55.75,37.61", opened by whatever
                    // app handles ACTION_VIEW.
                    intent.data = Uri.parse("geo:${currentOrder?.fromAddress?.lat},${currentOrder?.fromAddress?.long}")
                    screenView.context.startActivity(intent)
                }
            }
            OrderState.WAITING_CLIENT -> {
                // Panel visibility is left as TO_CLIENT set it; only the label, highlights and
                // navigator target change, the navigator now pointing at the destination.
                screenView.visibility = View.VISIBLE
                nextStatusButton.text = screenView.resources.getString(R.string.taxi_status_waiting_client)

                fromAddressScreen.inactive()
                collapseAddressScreen.setAddress(currentOrder?.fromAddress?.name ?: "")
                collapseAddressScreen.inactive()

                navigatorButton.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("geo:${currentOrder?.toAddress?.lat},${currentOrder?.toAddress?.long}")
                    screenView.context.startActivity(intent)
                }
            }
            OrderState.WITH_CLIENT -> {
                screenView.visibility = View.VISIBLE
                nextStatusButton.text = screenView.resources.getString(R.string.taxi_status_with_client)
                changeStatusButtonsLayout.visibility = View.VISIBLE
                acceptButtonFrameLayout.visibility = View.GONE
                collapseButton.visibility = View.VISIBLE

                // The collapsed summary switches from the pickup to the destination and takes the
                // destination label.
                toAddressScreen.active()
                collapseAddressScreen.setAddress(currentOrder?.toAddress?.name ?: "")
                collapseAddressScreen.toLabel()
                collapseAddressScreen.active()

                navigatorButton.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("geo:${currentOrder?.toAddress?.lat},${currentOrder?.toAddress?.long}")
                    screenView.context.startActivity(intent)
                }
            }
            OrderState.FINISHED -> {
                navigatorButton.setOnClickListener(null)
                screenView.visibility = View.GONE
                currentOrder = null
            }
            else -> {}
        }
        orderState = newState
    }

    /**
     * Looping makes the ringtone play until stopSound runs, on acceptance, cancellation, NONE or
     * countdown end.
     */
    private fun startSound() {
        Log.d(TAG, "start sound, current amount ${mediaPlayers.size}")
        if (mediaPlayers.size > 0) {
            return
        }
        val mediaPlayer = MediaPlayer.create(screenView.context, R.raw.sound)
        mediaPlayer.isLooping = true
        mediaPlayer.start()
        mediaPlayers.add(mediaPlayer)
    }

    /**
     * Each player is stopped, reset and released, then the list is cleared so the next startSound
     * creates a fresh one.
     */
    private fun stopSound() {
        Log.d(TAG, "stop sound in amount " + mediaPlayers.size)
        for (mp in mediaPlayers) {
            mp.stop()
            mp.reset()
            mp.release()
        }
        mediaPlayers.clear()
    }

    private fun startAcceptButtonOverlay() {
        // 30000 ms countdown; the animated value 0 to 1 scales the overlay's width across the
        // accept button.
        acceptOrderAnimator.duration = 30000L
        acceptOrderAnimator.setFloatValues(0.0f, 1.0f)
        acceptOrderAnimator.removeAllUpdateListeners()
        acceptOrderAnimator.addUpdateListener {
            val value = it.animatedValue as Float
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.RECTANGLE
            shape.setColor(color(R.color.taxi_accept_button_overlay))

            val overlayWidth = acceptButton.width.toFloat()
            val acceptButtonOverlayHeight = acceptButton.height.toFloat()
            // With dp = 30 px and a 600×150 button, value 0.03 gives width 18, inside the first
            // corner, so the narrow branch below applies.
            val dp = dpToPx(10.0f)
            val acceptButtonOverlayWidth = overlayWidth * value
            var topLeftRadius = dp
            var rightRadius = 0.0f
            var topRightRadius = 0.0f
            var bottomRightRadius = 0.0f
            var bottomLeftRadius = dp

            // While narrower than one corner radius, the left radii equal the width and the height
            // is H − 2dp + min(2.75·w, 2dp); for w = 18 that is 90 + 49.5, truncated to 139 px.
            if (acceptButtonOverlayWidth <= dp) {
                topLeftRadius = acceptButtonOverlayWidth
                bottomLeftRadius = topLeftRadius
                val maxBottomRadius = (dp * 2.0f)
                val d = acceptButtonOverlayWidth / dp * (dp * 2.75f)
                val height = if (d > maxBottomRadius) maxBottomRadius else d
                val paddingTop = acceptButtonOverlayHeight - (maxBottomRadius)
                val overlayContentHeight = height + paddingTop
                acceptButtonOverlay.layoutParams.height = overlayContentHeight.toInt()
            } else {
                // Past the first corner the overlay takes the full button height with fixed 10 dp
                // left corners.
                acceptButtonOverlay.layoutParams.height = acceptButtonOverlayHeight.toInt()
                topLeftRadius = dp
                bottomLeftRadius = dp
            }

            // Round the right side once the overlay reaches the button's right corner area
            val rightEdge = overlayWidth - dp
            // With the same numbers rightEdge is 570, so width 585 gives rightRadius 15 with a dp
            // vertical radius on both right corners.
            if (acceptButtonOverlayWidth > rightEdge) {
                rightRadius = acceptButtonOverlayWidth - rightEdge
                topRightRadius = dp
                bottomRightRadius = dp
            }

            // Radii are x,y pairs in order top-left, top-right, bottom-right, bottom-left; the
            // left corners keep a dp vertical radius throughout.
            shape.cornerRadii = floatArrayOf(
                topLeftRadius, dp,
                rightRadius, topRightRadius,
                rightRadius, bottomRightRadius,
                bottomLeftRadius, dp
            )
            acceptButtonOverlay.background = shape

            // Width is the button width times the animated value, truncated; requestLayout then
            // applies both size changes.
            acceptButtonOverlay.layoutParams.width = (acceptButton.width * value).toInt()

            acceptButtonOverlay.requestLayout()
        }

        acceptOrderAnimator.removeAllListeners()
        acceptOrderAnimator.addListener(object: AnimatorListenerAdapter() {
            // Reached only if nothing removed this listener, i.e. the countdown ran out without
            // acceptance; CANCEL_ACCEPT hides the panel and already stops the sound, so the
            // stopSound here finds an empty list.
            override fun onAnimationEnd(animation: Animator?) {
                Log.d(TAG, "animation ending")
                updateOrderState(OrderState.CANCEL_ACCEPT)
                stopSound()
            }
        })

        acceptOrderAnimator.start()
    }

    /**
     * Fraction 0 yields the configured start and end colors, 1 yields white at both ends; from
     * Lollipop on it is wrapped in a ripple with no mask.
     */
    private fun getCollapseButtonBackgroundDrawable(fraction: Float): Drawable {
        val gradientStart = collapseBackgroundEvaluator.evaluate(fraction, gradientStartColor, whiteColor) as Int
        val gradientEnd = collapseBackgroundEvaluator.evaluate(fraction, gradientEndColor, whiteColor) as Int

        val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(gradientStart, gradientEnd))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val rippleStates = ColorStateList.valueOf(rippleColor)
            return RippleDrawable(rippleStates, gradientDrawable, null)
        }
        return gradientDrawable
    }
}
