/*
 * Connects the news screen's pull-to-refresh frame to its scroll view and reload action. A pull
 * may start only when that scroll view can be pulled down, and a started refresh reloads the news.
 */
package cards.baranka.presentation.screens;

import android.view.View;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

class NewsRefreshHandler implements PtrHandler {
    final NewsScreen newsScreen;

    NewsRefreshHandler(NewsScreen newsScreen) {
        this.newsScreen = newsScreen;
    }

    @Override
    public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
        // Checks the screen's scroll view instead of the content view passed in, so a pull starts
        // only when that scroll view is at its top.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, newsScreen.scrollView, header);
    }

    @Override
    public void onRefreshBegin(final PtrFrameLayout frame) {
        // Runs 100 ms later; refreshNews then calls refreshComplete to close the header.
        newsScreen.mPtrFrameLayout.postDelayed(() -> {
            newsScreen.refreshNews();
            newsScreen.scrollView.smoothScrollTo(0,0);
        }, 100);
    }
}
