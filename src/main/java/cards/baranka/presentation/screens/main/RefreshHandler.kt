/*
 * Lets a pull-to-refresh start only while the screen's scrollView, not the given content view, can
 * be pulled down. The refresh work is then posted to run 100 ms later.
 */
package cards.baranka.presentation.screens.main

import android.view.View

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

class RefreshHandler(internal val screen: MainScreen) : PtrHandler {
    override fun checkCanDoRefresh(
        frame: PtrFrameLayout,
        content: View, header: View
    ): Boolean {
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, screen.scrollView, header)
    }

    override fun onRefreshBegin(frame: PtrFrameLayout) {
        screen.mPtrFrameLayout.postDelayed(RefreshBeginRunnable(this), 100)
    }
}
