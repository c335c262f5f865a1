/*
 * Starts the server once for the class and resets state, then launches the app through
 * StartTest.launch. It uses native graphics on a 360×640 dp xhdpi screen. It prints the activity's
 * class, walks the visible view tree printing every non-empty text, and saves a PNG of the whole
 * window.
 */
package cards.baranka

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import cards.baranka.presentation.activities.StartTest

import java.io.File

import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not a test: `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`):
 * the app as the launcher starts it, against the stand-in server. Prints what the screen shows and
 * saves it as app/target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestHost.startServer()
    }

    @Test
    fun start() {
        TestHost.reset()
        val activity = StartTest.launch()
        println("Screen: ${activity.javaClass.simpleName}")
        print(activity.window.decorView)
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; at xhdpi's density of 2, the configured
        // 360×640 dp screen is 720×1280 px.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative, so the file lands under the working directory; the next line
        // prints where that is.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${File("target/start.png").absolutePath}")
    }

    private fun print(view: View) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown) return
        // Buttons print in square brackets to tell them apart from labels; a TextView with empty
        // text prints nothing.
        if (view is TextView && view.text.isNotEmpty()) println(if (view is Button) "[${view.text}]" else "${view.text}")
        // Children are visited in order, depth first, so the printout follows the layout from top
        // to bottom of the tree.
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
