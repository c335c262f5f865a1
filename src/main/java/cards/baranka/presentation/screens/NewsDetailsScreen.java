/*
 * Shows one news item's date, title and HTML body, which is rendered with images loaded by
 * HtmlHttpImageGetter. The item is normally supplied through setNewsDetails before the view is
 * created. It is also written to the saved state under "NEWS_DETAIL_INFO", so a recreated fragment
 * can read it back. The expandable container opens when the view is built and collapses in hide
 * before going back.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cards.baranka.R;
import cards.baranka.data.dataModels.ApiResponseNews;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class NewsDetailsScreen extends Screen {

    protected ImageButton buttonBack;
    protected TextView textDate;
    protected TextView textTitle;
    protected TextView textNews;
    protected RelativeLayout screen;
    protected ExpandableLayout expandableNews;
    /**
     * Null until setNewsDetails is called or the item is restored from saved state.
     */
    private ApiResponseNews.ResponseNews news;

    public void setNewsDetails(ApiResponseNews.ResponseNews news) {
        this.news = news;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.news_details, container, false);
    }

    @Override
    public void show() {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        buttonBack = view.findViewById(R.id.button_back_news_details);
        buttonBack.setOnClickListener(v -> onBackPressed());
        this.screen = view.findViewById(R.id.news_detalis_screen);
        expandableNews = view.findViewById(R.id.expandable_news_details);
        textDate = view.findViewById(R.id.date_news);
        textTitle = view.findViewById(R.id.title_news);

        textNews = view.findViewById(R.id.text_news);

        // Saved state is read only when no item was supplied, so an item passed through
        // setNewsDetails takes precedence.
        if (news == null && savedInstanceState != null && savedInstanceState.containsKey("NEWS_DETAIL_INFO")) {
            news = (ApiResponseNews.ResponseNews)savedInstanceState.getSerializable("NEWS_DETAIL_INFO");
        }

        // Without an item, the three text views keep whatever the layout defines.
        if (news != null) {
            textDate.setText(news.date);
            textTitle.setText(news.title);
            ((HtmlTextView) textNews).setHtml(news.description, new HtmlHttpImageGetter(textNews));
        }

        // Opens the body container each time the view is created.
        expandableNews.expand();
    }



    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the current item, which may be null, so onViewCreated can restore it after
        // recreation.
        outState.putSerializable("NEWS_DETAIL_INFO", news);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void hide() {
        // Collapses the body, then navigates back through onBackPressed.
        expandableNews.collapse();
        onBackPressed();
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }
}
