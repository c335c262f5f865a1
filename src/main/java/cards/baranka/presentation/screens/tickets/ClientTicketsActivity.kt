/*
 * Shows the client's tickets as a pull-to-refresh list under an HTML caption. The activity
 * observes the view model's channel, and each emitted state carries two resources. The tickets
 * resource sets the list rows, the empty message, the progress bar and the refresh spinner. The
 * pretext resource fills the caption. A swipe only asks the view model to refresh, and the next
 * emission rebuilds the rows.
 */
package cards.baranka.presentation.screens.tickets

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import cards.baranka.R
import cards.baranka.data.local.AppPage
import cards.baranka.framework.onEmpty
import cards.baranka.framework.onError
import cards.baranka.framework.onSuccess
import cards.baranka.presentation.activities.GenericActivityNavBar
import cards.baranka.presentation.screens.tickets.recyclerview.ClientTicketItem

import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

import kotlinx.android.synthetic.main.client_tickets_activity.*

import org.koin.android.viewmodel.ext.android.viewModel
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter

class ClientTicketsActivity : GenericActivityNavBar() {
    val viewModel: TicketsViewModel by viewModel()
    /**
     * The navbar title set in onCreate is derived from this page value.
     */
    override fun getCurrentAppPage(): AppPage = AppPage.WITHDRAWALS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.client_tickets_activity)
        navbarTitle = getTitleFromAppPage(getCurrentAppPage())
        val adapter = GroupAdapter<GroupieViewHolder>()
        recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
            setHasFixedSize(true)
        }
        // This only starts a reload; the spinner is stopped later by the success, empty or error
        // branch.
        refreshLayout.setOnRefreshListener { viewModel.refresh() }
        viewModel.channel.observe(this) {
            // A null or empty list on success shows the empty state. Old rows are cleared only
            // when data arrived, then the rows are re-added below.
            tickets.onSuccess { list ->
                if (!list.isNullOrEmpty()) {
                    recyclerView.visibility = View.VISIBLE
                    emptyTv.visibility = View.GONE
                    adapter.clear()
                } else
                    showEmptyState()
                progressBar.visibility = View.GONE
                // Posted, so the spinner change runs from the layout's message queue after this
                // callback returns.
                refreshLayout.post { refreshLayout.isRefreshing = false }
                list?.forEach { item ->
                    adapter.add(
                            ClientTicketItem(
                                    item
                            )
                    )
                }
            }.onEmpty {
                showEmptyState()
            }.onError {
                showEmptyState()
            }
            // The caption is set only on success with non-null text, and images in the HTML are
            // fetched over HTTP into the same view.
            pretext.onSuccess {
                if (it != null) {
                    textCaption.setHtml(
                            it,
                            HtmlHttpImageGetter(textCaption)
                    )
                }
            }
        }
    }

    /**
     * Shared by the empty-list, Resource.Empty and error cases; the adapter keeps its previous
     * rows and only the list view is hidden.
     */
    private fun showEmptyState() {
        emptyTv.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        progressBar.visibility = View.GONE
        refreshLayout.post { refreshLayout.isRefreshing = false }
    }
}
