/*
 * Shows a piece of HTML text with clickable links, plus an optional button that opens a URL in
 * another app. Callers pass the text and URL to show(String, String), which stores them and then
 * renders them; the plain show() reuses the last stored values. Links are drawn without underlines
 * because each URLSpan is swapped for a subclass that turns the underline off.
 */
package cards.baranka.presentation.screens;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProviderInfoScreen extends Screen {
    protected RelativeLayout screen;
    protected ImageButton buttonMenu;

    protected TextView infoText;
    protected Button openButton;
    private String text;
    private String url = null;

    public void show(String text, String url) {
        this.text = text;
        this.url = url;
        show();
    }

    private void stripUnderlines(TextView textView) {
        // Copies the displayed text into a new SpannableString so its spans can be replaced, then
        // sets the copy back on the view.
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            // Each span is removed and a URLSpanNoUnderline with the same URL is set over the same
            // range, so tapping still opens the link.
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    @SuppressLint("ParcelCreator")
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Keeps the link styling applied by URLSpan and turns off only the underline.
            ds.setUnderlineText(false);
        }
    }

    @Override
    public void show() {
        screen.setVisibility(View.VISIBLE);

        // fromHtml turns the tags into spans and LinkMovementMethod makes the URL spans clickable;
        // stripUnderlines runs after setText because it reads the view's current text.
        this.infoText.setText(Html.fromHtml(text));
        this.infoText.setMovementMethod(LinkMovementMethod.getInstance());
        stripUnderlines(this.infoText);

        // The length must exceed 6: a 6-character string hides the button, while any string of 7
        // or more characters shows it, and a tap opens that string with ACTION_VIEW.
        if (url != null && url.length() > 6) {
            openButton.setVisibility(View.VISIBLE);
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(i);
                }
            });
        }
        else {
            openButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void hide() {
        screen.setVisibility(View.GONE);
    }

    /**
     * Hides the screen and returns true to report the back press as handled.
     */
    public boolean backPressed() {
        hide();
        return true;
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }
}
