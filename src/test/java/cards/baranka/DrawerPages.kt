/*
 * Helpers that drive MainActivity's navigation drawer under Robolectric. main() builds the
 * activity through setup. openEntry finds the menu item by title, opens the drawer, draws frames
 * so its slide runs, taps the item, then draws again so the close completes. drawerPage chains
 * openEntry with started. started drains the activity's queue of started intents until one is for
 * the wanted class, polling through TestHost.waitFor.
 */
package cards.baranka

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas

import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import cards.baranka.presentation.activities.MainActivity

import com.google.android.material.navigation.NavigationView

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the tests that go through MainActivity's drawer share: its entries tapped, and the pages they start. */
object DrawerPages {

    fun main(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Opens the drawer of MainActivity or of a page's own activity, as a swipe from the edge does, and taps the entry
     * with this title; the page changes once the drawer has closed.
     */
    fun openEntry(activity: Activity, title: String) {
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu as MenuBuilder
        // Polled, as the item may not be in the menu at first; the title must match exactly, or
        // waitFor throws after its time limit.
        val item = TestHost.waitFor("drawer") { (0 until menu.size()).map(menu::getItem).find { it.title == title } }
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        frames(activity)
        // performItemAction runs the item through the menu's own handling, as a tap on the row
        // does.
        menu.performItemAction(item, 0)
        frames(activity)
    }

    /** The intent the drawer item with this title starts from MainActivity. */
    fun drawerPage(main: MainActivity, title: String, page: Class<out Activity>): Intent {
        openEntry(main, title)
        return started(main, page)
    }

    /** The next intent for this page the activity started (MainActivity also asks for permissions). */
    fun started(activity: Activity, page: Class<out Activity>): Intent = TestHost.waitFor("${page.simpleName} started") {
        // generateSequence stops at the first null. Intents for other classes, such as permission
        // requests, are taken off the queue and discarded, so a later call sees only intents
        // started afterwards.
        generateSequence { shadowOf(activity).nextStartedActivity }.find { it.component?.className == page.name }
    }

    /** A second of the frames a phone draws, which run the drawer's slide (Robolectric draws none). */
    fun frames(activity: Activity) = repeat(20) {
        TestHost.idle()
        // A 1×1 bitmap is enough: what matters is the draw pass that advances the drawer's
        // animation, not the pixels.
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }
}
