package cards.baranka

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas

import androidx.appcompat.view.menu.MenuBuilder

import cards.baranka.presentation.activities.MainActivity

import com.google.android.material.navigation.NavigationView

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the cash and jumper tests share: pages opened from MainActivity's drawer. */
object DrawerPages {

    fun main(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** The intent the drawer item with this title starts from MainActivity. */
    fun drawerPage(main: MainActivity, title: String, page: Class<out Activity>): Intent {
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu as MenuBuilder
        val item = TestHost.waitFor("drawer") { (0 until menu.size()).map(menu::getItem).find { it.title == title } }
        main.openNavDrawer()
        frames(main)
        menu.performItemAction(item, 0)
        frames(main)
        return started(main, page)
    }

    /** The next intent for this page the activity started (MainActivity also asks for permissions). */
    fun started(activity: Activity, page: Class<out Activity>): Intent = TestHost.waitFor("${page.simpleName} started") {
        generateSequence { shadowOf(activity).nextStartedActivity }.find { it.component?.className == page.name }
    }

    /** A second of frames: the drawer slides as the screen is drawn. */
    private fun frames(activity: Activity) = repeat(20) {
        TestHost.idle()
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }
}
