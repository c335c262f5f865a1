/*
 * Shows a list of news entries fetched through TaxiApi inside a pull-to-refresh frame.
 * onViewCreated binds the views, builds a MaterialHeader for the frame, installs a
 * NewsRefreshHandler and loads the list once; show loads it again. refreshNews clears the table,
 * requests the news and, on success, inflates one clickable row per item, and each row opens a
 * NewsDetailsScreen. Success, fail and error all call refreshComplete, so the header closes
 * whatever the outcome.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cards.baranka.R;
import cards.baranka.data.callbacks.ICallbackNews;
import cards.baranka.data.dataModels.ApiResponseNews;
import cards.baranka.data.local.AppPage;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.presentation.activities.MainActivity;
import cards.baranka.utility.StopDetectableScrollView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

public class NewsScreen extends Screen {
    protected RelativeLayout screen;
    /**
     * Also read by NewsRefreshHandler in the same package, as is mPtrFrameLayout; both are
     * assigned in onViewCreated.
     */
    protected StopDetectableScrollView scrollView;
    protected ProgressBar refreshProgress;
    protected TableLayout tableLayout;
    protected PtrFrameLayout mPtrFrameLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to container; the returned view is attached by the fragment
        // framework.
        return inflater.inflate(R.layout.news, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //init UI
        ImageButton buttonMenu = view.findViewById(R.id.button_menu_news);
        buttonMenu.setOnClickListener((View v) -> {
            // The drawer opens only when the host is MainActivity; under any other host, or with
            // no activity, the tap does nothing.
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).openNavDrawer();
        });

        TextView news_title = view.findViewById(R.id.news_title);
        news_title.setText(getTitleFromAppPage(AppPage.NEWS));

        screen = view.findViewById(R.id.news_screen);
        tableLayout = view.findViewById(R.id.list_news_entries);

        refreshProgress = view.findViewById(R.id.refresh_progress_news);
        // The progress bar starts fully transparent, so it is not visible at first.
        refreshProgress.setAlpha(0f);

        mPtrFrameLayout = view.findViewById(R.id.news_swipe_container);

        MaterialHeader header = new MaterialHeader(getActivity());
        // The colors for the header's spinner come from a resource array.
        int[] colors = getActivity().getResources().getIntArray(R.array.pull_to_refresh_colors);
        header.setColorSchemeColors(colors);
        // The header fills the width and is 150dp tall.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) dpToPx(150)));
        // Gives the spinner 10 dp of space below it inside the 150 dp header.
        header.setPadding(0, (int) dpToPx(0), 0, (int) dpToPx(10));
        header.setPtrFrameLayout(mPtrFrameLayout);

        // The header stays in its loading state for at least 500 ms and then takes 500 ms to
        // close, even when the response arrives sooner.
        mPtrFrameLayout.setLoadingMinTime(500);
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        // With resistance 5 the content moves one fifth of the finger's distance.
        mPtrFrameLayout.setResistance(5f);
        // With a ratio of 0.02, pulling 3 dp of the 150 dp header (150 × 0.02) is enough to reach
        // the refresh point.
        mPtrFrameLayout.setRatioOfHeaderHeightToRefresh(0.02f);
        // The refresh begins as soon as the pull passes that point, without waiting for release.
        mPtrFrameLayout.setPullToRefresh(true);

        scrollView = view.findViewById(R.id.news_scroll);

        // Pull checks and refresh starts go to NewsRefreshHandler, which uses this screen's scroll
        // view and refreshNews.
        mPtrFrameLayout.setPtrHandler(new NewsRefreshHandler(this));

        //Load news on start
        refreshNews();
    }

    public void refreshNews() {
        // Old rows are removed when the request is sent, so the list is empty until a response
        // arrives and stays empty after a failure.
        tableLayout.removeAllViews();
        TaxiApi.getNews(new ICallbackNews() {
            @Override
            public void Success(ApiResponseNews.ResponseNews[] response) {
                // Closes the header, then adds one row per item in response order; an empty array
                // leaves the table empty.
                mPtrFrameLayout.refreshComplete();
                scrollView.smoothScrollTo(0,0);
                for (int i = 0; i < response.length; i++)
                    createNewsEntryView(response[i]);
            }

            @Override
            public void fail(String value) {
                Log.d("REQ", "FAIL: " + value);
                mPtrFrameLayout.refreshComplete();
            }

            @Override
            public void error(Throwable e) {
                e.printStackTrace();
                Log.d("REQ", "ERR: " + e.getStackTrace());
                mPtrFrameLayout.refreshComplete();
            }
        });
    }

    @Override
    public void show() {
        screen.setVisibility(View.VISIBLE);
        // Each show reloads the list, in addition to the load done in onViewCreated.
        refreshNews();
    }

    @Override
    public void hide() {
        screen.setVisibility(View.GONE);
    }

    private View createNewsEntryView(ApiResponseNews.ResponseNews newsItem) {
        FragmentActivity a = getActivity();
        // With no activity attached, no row is inflated or added and null is returned.
        if (a == null)
            return null;
        // tableLayout supplies the layout parameters, but the row is attached only by addView
        // below.
        View newsEntry = LayoutInflater.from(a).inflate(R.layout.news_item, tableLayout, false);

        ((TextView)newsEntry.findViewById(R.id.news_name)).setText(newsItem.title);
        ((TextView)newsEntry.findViewById(R.id.news_date)).setText(newsItem.getFormattedDate());

        // The clicked item goes to a new NewsDetailsScreen, which is passed to pushFragment.
        newsEntry.setOnClickListener((View v) -> {
            NewsDetailsScreen newsDetails = new NewsDetailsScreen();
            newsDetails.setNewsDetails(newsItem);
            pushFragment(newsDetails);
        });

        tableLayout.addView(newsEntry);
        return newsEntry;
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }
}
