package cards.baranka.presentation.custom_views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that auto adjusts text size to fit within the view. If the text size equals the
 * minimum text size and still does not fit, append with an ellipsis.
 */
public class AutoResizeTextView extends androidx.appcompat.widget.AppCompatTextView {
    // Minimum text size for this text view
    public static final float MIN_TEXT_SIZE = 6;

    /**
     * Set by text or size changes and cleared at the end of resizeText. onLayout only refits when
     * the bounds changed or this flag is set.
     */
    private boolean mNeedsResize = false;

    // Maximum text size for this text view
    public static final float MAX_TEXT_SIZE = 128;

    private OnTextResizeListener mTextResizeListener;

    /**
     * Caps the bisection at 29 steps. With the default 6 to 128 range, the gap halves from 122 to
     * under 1 in 7 steps.
     */
    private static final int BISECTION_LOOP_WATCH_DOG = 30;

    private float mMaxTextSize = MAX_TEXT_SIZE;

    private float mMinTextSize = MIN_TEXT_SIZE;

    private float mSpacingMult = 1.0f;

    private float mSpacingAdd = 0.0f;

    /**
     * The base size in px that resetTextSize restores. resizeText applies its result through
     * setTextSize, so after a fit this holds the last fitted size.
     */
    private float mTextSize;

    private boolean mAddEllipsis = true;

    // Add ellipsis to text that overflows at the smallest text size
    private static final String mEllipsis = "...";

    public interface OnTextResizeListener {
        public void onTextResize(TextView textView, float oldSize, float newSize);
    }

    /**
     * Constructor
     */
    public AutoResizeTextView(final Context context) {
        this(context, null);
    }

    /**
     * Constructor
     */
    public AutoResizeTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     */
    public AutoResizeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // 0 here means the size is uninitialised; resetTextSize and resizeText both skip it.
        mTextSize = getTextSize();
    }

    /**
     * When text changes, set the force resize flag to true and reset the text
     * size.
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        mNeedsResize = true;
        // Since this view may be reused, it is good to reset the text size
        resetTextSize();
    }

    /**
     * If the text view size changed, set the force resize flag to true
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    /**
     * Register listener to receive resize notifications
     */
    public void setOnResizeListener(final OnTextResizeListener listener) {
        mTextResizeListener = listener;
    }

    /**
     * Override the set text size to update our internal reference values
     */
    @Override
    public void setTextSize(final float size) {
        super.setTextSize(size);
        // getTextSize returns px whatever unit was passed, which matches the COMPLEX_UNIT_PX used
        // in resetTextSize.
        mTextSize = getTextSize();
    }

    /**
     * Override the set text size to update our internal reference values
     */
    @Override
    public void setTextSize(final int unit, final float size) {
        super.setTextSize(unit, size);
        mTextSize = getTextSize();
    }

    /**
     * Override the set line spacing to update our internal reference values
     */
    @Override
    public void setLineSpacing(final float add, final float mult) {
        super.setLineSpacing(add, mult);
        // Kept so the off-screen StaticLayouts measure with the same spacing the view draws with.
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    /**
     * Set the upper text size limit and invalidate the view
     */
    public void setMaxTextSize(final float maxTextSize) {
        // The value is in px, because resizeText applies the result with COMPLEX_UNIT_PX. This
        // setter does not set mNeedsResize, so onLayout refits only if the bounds changed in that
        // pass.
        mMaxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Return upper text size limit
     */
    public float getMaxTextSize() {
        return mMaxTextSize;
    }

    /**
     * Set the lower text size limit and invalidate the view
     */
    public void setMinTextSize(final float minTextSize) {
        mMinTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Return lower text size limit
     */
    public float getMinTextSize() {
        return mMinTextSize;
    }

    /**
     * Set flag to add ellipsis to text that overflows at the smallest text
     * size
     */
    public void setAddEllipsis(final boolean addEllipsis) {
        mAddEllipsis = addEllipsis;
    }

    /**
     * Return flag to add ellipsis to text that overflows at the smallest text
     * size
     */
    public boolean getAddEllipsis() {
        return mAddEllipsis;
    }



    /**
     * Reset the text to the original size
     */
    public void resetTextSize() {
        if (mTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }
    }

    /**
     * Resize the text to the laid out bounds when they changed or a resize is pending
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Compound padding also subtracts drawables, unlike the no-argument resizeText, which uses
        // plain padding.
        int heightLimit = bottom - top - getCompoundPaddingBottom() - getCompoundPaddingTop();
        int widthLimit = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // The size is fitted before super.onLayout, so this pass lays out the text at its new
        // size.
        if (changed || mNeedsResize) {
            resizeText(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Resize the text size with the view's current width and height
     */
    public void resizeText() {
        // This uses plain padding, so with compound drawables the limits differ from those
        // computed in onLayout.
        int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
        int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();
        resizeText(widthLimit, heightLimit);
    }

    /**
     * Resize the text size with a given width and height. Should be called on
     * UI thread.
     */
    public void resizeText(int width, int height) {
        CharSequence textSequence = getText();
        String text = textSequence == null ? "" : textSequence.toString();

        // Do not resize if the view does not have dimensions or there is no
        // text or if mTextSize has not been initialized
        if (text == null || text.length() == 0 || height <= 0 || width <= 0 || mTextSize == 0) {
            return;
        }

        // Get the text view's paint object
        TextPaint textPaint = this.getPaint();

        // Store the current text size
        float oldTextSize = textPaint.getTextSize();

        // A binary search is used to find the largest text size that fits.
        float lowerSize = mMinTextSize;
        float upperSize = mMaxTextSize;

        int textHeight = getTextHeight(textSequence, textPaint, width, (upperSize + lowerSize) / 2);
        int loopCount = 1;
        // Invariant: lowerSize is either mMinTextSize or a tried size that fit, and upperSize is
        // either mMaxTextSize or a tried size that overflowed. The search stops once they are at
        // most 1px apart. For example, with the defaults the first try is 67; if that is too tall,
        // the next is 36.5. mMaxTextSize itself is never tried.
        while ((upperSize - lowerSize > 1) && (loopCount < BISECTION_LOOP_WATCH_DOG)) {
            float sizeToTry = (upperSize + lowerSize) / 2;
            textHeight = getTextHeight(textSequence, textPaint, width, sizeToTry);
            if (textHeight > height) {

                upperSize = sizeToTry;
            } else {

                lowerSize = sizeToTry;
            }
            loopCount++;
        }
        // the largest size that fits everything
        textHeight = getTextHeight(textSequence, textPaint, width, lowerSize);

        // lowerSize is only ever assigned tried midpoints, so exact equality with mMinTextSize
        // means no tried size fit.
        if (mAddEllipsis && lowerSize == mMinTextSize && textHeight > height) {
            // text does not fit even at smallest size
            TextPaint workingPaint = new TextPaint(textPaint);
            workingPaint.setTextSize(lowerSize);
            StaticLayout staticLayout = new StaticLayout(textSequence, workingPaint, width,
                    Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, false);
            int lineCount = staticLayout.getLineCount();
            if (lineCount > 0) {
                // The line at y == height is cut off by the bottom edge, so the last kept line is
                // the one above it. If height falls inside the first line, the result is -1 and
                // the text is cleared.
                int startLine = staticLayout.getLineForVertical(height) - 1;
                if (startLine < 0) {
                    setText("");
                } else {
                    int start = staticLayout.getLineStart(startLine);
                    int end = staticLayout.getLineEnd(startLine);
                    float lineWidth = staticLayout.getLineWidth(startLine);
                    float ellipseWidth = workingPaint.measureText(mEllipsis);

                    // Trim characters off until we have enough room to draw the ellipsis
                    while (width < lineWidth + ellipseWidth) {
                        lineWidth = workingPaint.measureText(textSequence.subSequence(start, --end + 1).toString());
                    }

                    // Concatenation yields a String, so any spans are dropped. setText triggers
                    // onTextChanged, but the size applied below and the flag cleared at the end
                    // override its reset.
                    setText(textSequence.subSequence(0, end) + mEllipsis);
                }
            }
        }

        // Apply the chosen text size and line spacing
        setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerSize);
        // Re-applies the stored spacing so the laid-out text matches the measured layouts.
        setLineSpacing(mSpacingAdd, mSpacingMult);
        // Notify the listener if registered
        if (mTextResizeListener != null) {
            // oldSize is the paint size in px before this pass.
            mTextResizeListener.onTextResize(this, oldTextSize, lowerSize);
        }

        // Reset force resize flag
        mNeedsResize = false;
    }

    // Set the text size of the text paint object and use a static layout to
    // render text off screen before measuring
    private int getTextHeight(CharSequence source, TextPaint originalPaint, int width, float textSize) {

        // Update the text paint object
        TextPaint paint = new TextPaint(originalPaint);
        // The copy keeps the view's own paint unchanged while probing sizes.
        paint.setTextSize(textSize);
        // Draw using a static layout
        StaticLayout layout = new StaticLayout(source, paint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);

        // Note: layout.getHeight() gives the total height of the text.
        return layout.getHeight();
    }
}
