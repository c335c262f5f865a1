// Stand-in for the view properties that the kotlin-android-extensions plugin (not available)
// generates for layout client_tickets_activity: one per id, each a findViewById on the activity.
package kotlinx.android.synthetic.main.client_tickets_activity

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cards.baranka.R
import org.sufficientlysecure.htmltextview.HtmlTextView

/**
 * The plugin's properties cache each view after the first lookup; these call findViewById on every
 * read.
 */
val Activity.refreshLayout: SwipeRefreshLayout get() = findViewById(R.id.refreshLayout)

val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)

val Activity.emptyTv: TextView get() = findViewById(R.id.emptyTv)

val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)

val Activity.textCaption: HtmlTextView get() = findViewById(R.id.textCaption)
