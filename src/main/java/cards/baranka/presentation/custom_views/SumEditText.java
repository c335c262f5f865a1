/*
 * Keeps the cursor and selection out of the last two characters: with "12.50" (length 5), any
 * selection reaching past 3 snaps back to position 3.
 */
package cards.baranka.presentation.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class SumEditText extends androidx.appcompat.widget.AppCompatEditText {
    public SumEditText(Context context) {
        super(context);
    }

    public SumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        if (getText() != null) {
            int length = length();
            if (length >= 2) {
                if (selStart > length - 2 || selEnd > length - 2) {
                    // Returning skips super for the rejected range, and setSelection brings the
                    // call back here with the allowed position. Texts shorter than 2 pass through
                    // unchanged.
                    setSelection(length() - 2, length() - 2);
                    return;
                }
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }
}
