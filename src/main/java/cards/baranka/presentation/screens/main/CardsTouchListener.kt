/*
 * Snaps a horizontal row of cards to a card boundary when the finger lifts. The listener shares
 * state with its owner through Ref holders: sizeScrollCard caches the maximum scroll, and
 * curPosIdx is the current card index, which this code changes. A short drag re-aligns the row,
 * while a longer drag moves one card and reports the new index to the screen. Every path returns
 * false, so the scroll view still gets the touch.
 */
package cards.baranka.presentation.screens.main

import android.graphics.Point
import android.util.Log
import android.view.MotionEvent
import android.view.View

import kotlin.jvm.internal.Ref
import kotlin.math.abs

class CardsTouchListener(
    private val screen: MainScreen,
    private val sizeScrollCard: Ref.IntRef,
    private val screenWidth: Int,
    private val size: Ref.ObjectRef<Point>,
    private val bigOffset: Int,
    private val cardWidth: Int,
    private val totalWidth: Int,
    private val curPosIdx: Ref.IntRef,
    private val numberOfCards: Int
) : View.OnTouchListener {
    /**
     * This is the scroll offset saved at ACTION_DOWN, which ACTION_UP compares against to measure
     * how far the drag went.
     */
    var lastX = 0
    val MOVE_LIMIT = 100

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // The scrollable range is only known once the content has been measured
        if (sizeScrollCard.element == -1) {
            // For example, content 1500 px wide on a 1080 px screen gives a maximum scroll of 420.
            sizeScrollCard.element = screen.scrollCards.getChildAt(0).measuredWidth - screenWidth
        }
        val pos = screen.scrollCards.scrollX

        when (motionEvent.action) {

            MotionEvent.ACTION_DOWN -> {
                lastX = pos
                Log.d(
                    "ACTION_DOWN",
                    " " + pos + " / " + size.element + "bo: " + bigOffset + " cw " + cardWidth
                )
            }

            MotionEvent.ACTION_UP -> {
                Log.d("ACTION_UP", " " + pos + " / " + size.element + "bo: " + bigOffset + " cw " + cardWidth)

                if (abs(lastX - pos) < MOVE_LIMIT) {

                    // A short drag that ends within half a card of the start snaps back to the
                    // first card.
                    if (pos < cardWidth / 2) {
                        Log.d("ACTION_UP", "0!!")
                        // Posting runs the scroll after the current touch event has been handled.
                        screen.scrollCards.post {
                            screen.scrollCards.smoothScrollTo(
                                0,
                                0
                            )
                        }
                        return false
                    }

                    // A short drag that ends within bigOffset plus one card width of the maximum
                    // scroll snaps to totalWidth.
                    if (pos > sizeScrollCard.element - bigOffset - cardWidth) {
                        Log.d("ACTION_UP", "LAS!!")
                        screen.scrollCards.post {
                            screen.scrollCards.smoothScrollTo(
                                totalWidth,
                                0
                            )
                        }
                        return false
                    }
                    Log.d("ACTION_UP", "ELSE")
                    screen.scrollCards.post {
                        // The last card aligns to the maximum scroll instead of index × cardWidth.
                        // For example, index 2 with 300 px cards scrolls to 600.
                        screen.scrollCards.smoothScrollTo(
                            if (curPosIdx.element == numberOfCards - 1) sizeScrollCard.element else curPosIdx.element * cardWidth,
                            0
                        )
                    }
                    return false
                }
                Log.d("ACTION_UP", "MOVE_LIMIT EXCEED")
                // A smaller scrollX means the previous card. The index is clamped to
                // 0..numberOfCards-1, and at a bound the screen is told the index but no scroll is
                // posted.
                if (pos < lastX) {
                    curPosIdx.element--
                    if (curPosIdx.element < 0) {
                        curPosIdx.element = 0
                        screen.setCurrentCardId(curPosIdx.element)
                        return false
                    }
                } else {
                    curPosIdx.element++
                    if (curPosIdx.element >= numberOfCards) {
                        curPosIdx.element = numberOfCards - 1
                        screen.setCurrentCardId(curPosIdx.element)
                        return false
                    }
                }

                screen.setCurrentCardId(curPosIdx.element)
                screen.scrollCards.post {
                    screen.scrollCards.smoothScrollTo(
                        if (curPosIdx.element == numberOfCards - 1) sizeScrollCard.element else curPosIdx.element * cardWidth,
                        0
                    )
                }
                return false }
        }
        return false
    }
}
