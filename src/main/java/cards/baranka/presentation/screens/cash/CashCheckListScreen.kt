/*
 * Fragment that lists the user's client checks and opens a chosen one as a QR screen. onStart
 * wires a Groupie adapter, pull-to-refresh and the back arrow, then observes the view model's
 * channel: a successful checks result fills the adapter with CashCheckListRecyclerView items, an
 * empty or failed one shows the "no checks" state, and a pretext result is rendered as the HTML
 * subtitle. Tapping an item calls back into this fragment, which requests the full check from
 * TaxiApi and, if it carries a URL, replaces the activity's container with CashQRScreen on the
 * back stack. The startFragment argument, set through getInstance, decides where the back arrow
 * leads.
 */
package cards.baranka.presentation.screens.cash

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackGetClientCheck
import cards.baranka.data.dataModels.ApiResponseGetClientCheck
import cards.baranka.data.dataModels.ClientChecks
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.onEmpty
import cards.baranka.framework.onError
import cards.baranka.framework.onSuccess
import cards.baranka.presentation.activities.OnlineCashActivity
import cards.baranka.presentation.screens.Screen

import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.ViewHolder

import org.koin.android.viewmodel.ext.android.viewModel

import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

class CashCheckListScreen : Screen(), CashCheckListRecyclerView.CheckListItemClickListener {

    /**
     * Resolved lazily by Koin's viewModel delegate.
     */
    private val viewModel: CashCheckListViewModel by viewModel()
    /**
     * Holds an OnlineCashActivity.FragmentType ordinal: NONE makes the back arrow act as a double
     * back press, and any other value restarts the activity on the cash main screen.
     */
    var startFragment: Int = OnlineCashActivity.FragmentType.NONE.ordinal

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_cash_check_list, container, false).apply {
            // With no arguments bundle this becomes NONE; with a bundle that lacks the key it
            // defaults to CASH_MAIN_SCREEN, so an instance built by getInstance gets exactly the
            // value passed there.
            startFragment = arguments
                ?.getInt(
                    "startFragment",
                    OnlineCashActivity.FragmentType.CASH_MAIN_SCREEN.ordinal
                ) ?: OnlineCashActivity.FragmentType.NONE.ordinal
        }
    }

    override fun onStart() {
        super.onStart()
        (activity as OnlineCashActivity?)?.setMenuHeaderVisibility(false)
        val groupAdapter = GroupAdapter<ViewHolder>()

        // Get a recyclerview in our fragment's layout
        requireView().findViewById<RecyclerView>(R.id.checksRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = groupAdapter
            setHasFixedSize(true)
        }

        // Reload the data on pull-to-refresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            setOnRefreshListener {
                // The spinner started by the swipe is stopped in the observer below once a result
                // arrives.
                viewModel.refresh()
            }
        }
        requireView().findViewById<ImageButton>(R.id.buttonBackArrow).setOnClickListener {
            if (startFragment == OnlineCashActivity.FragmentType.NONE.ordinal) {
                (activity as OnlineCashActivity).doubleBackPressed()
            } else {
                context?.let { ctx ->
                    Intent(ctx, OnlineCashActivity::class.java).apply {
                        flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                        putExtra(
                            "startFragment",
                            OnlineCashActivity.FragmentType.CASH_MAIN_SCREEN.ordinal
                        )
                        startActivity(this)
                    }
                }
            }
        }

        // Captured so that the items created inside the observer block get this fragment as their
        // click listener.
        val thisFragment = this
        viewModel.channel.observe(this) {

            checks.onSuccess { clientCheckList ->


                if (!clientCheckList.isNullOrEmpty()) {
                    requireView().findViewById<RecyclerView>(R.id.checksRecyclerView).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.textNoChecks).visibility = View.GONE
                    groupAdapter.clear()
                } else {
                    showEmptyState()
                }

                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                // Setting isRefreshing inside post defers it to the view's message queue rather
                // than changing it in the middle of this callback.
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).post {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false

                }

                // Adds one item per check after the clear above, and each item reports taps back
                // to this fragment; a null list adds nothing.
                clientCheckList?.forEach { clientCheck ->
                    groupAdapter.add(CashCheckListRecyclerView(clientCheck, thisFragment))
                }

            }.onEmpty {
                showEmptyState()
            }.onError {
                showEmptyState()
            }


            // A null pretext leaves the subtitle unchanged; HtmlHttpImageGetter loads the images
            // referenced in the HTML into the same view.
            pretext.onSuccess { pretext ->
                pretext?.let {
                    requireView().findViewById<HtmlTextView>(R.id.subTitle)
                        .setHtml(
                            it,
                            HtmlHttpImageGetter(requireView().findViewById<HtmlTextView>(R.id.subTitle))
                        )
                }
            }
        }
    }

    /**
     * Shows the "no checks" text in place of the list and stops both the progress bar and the
     * refresh spinner.
     */
    private fun showEmptyState() {
        requireView().findViewById<TextView>(R.id.textNoChecks).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.checksRecyclerView).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).post {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false

        }
    }

    override fun onCheckListItemClick(clientCheck: ClientChecks.Response.Item) {
        Log.d("myLog", " onCheckListItemClick clientCheck.id = " + clientCheck.id)
        getCheckByIdAndStartCheckQRScreen(clientCheck.id, clientCheck.date)
    }

    /**
     * Does nothing when the id is null or empty; the date is not sent with the request and is only
     * passed through to CashQRScreen.
     */
    private fun getCheckByIdAndStartCheckQRScreen(checkId: String?, checkDate: String?) {
        if (!checkId.isNullOrEmpty()) {
            TaxiApi.getBClientCheck(
                UserInfo.phone,
                UserInfo.deviceId,
                UserInfo.customerId,
                checkId,
                object : ICallbackGetClientCheck {
                    // Only a non-empty URL opens the QR screen; otherwise a short toast reports
                    // that the check could not be loaded.
                    override fun Success(clientCheck: ApiResponseGetClientCheck.ClientCheck) {
                        val checkUrl = clientCheck.url
                        if (!checkUrl.isNullOrEmpty()) {
                            activity?.supportFragmentManager?.beginTransaction()
                                ?.let {
                                    // CHECK_LIST is passed as the last-screen ordinal, and
                                    // addToBackStack lets a back press return to this list.
                                    it.replace(
                                        R.id.onlineCashFragmentContainer,
                                        CashQRScreen.getInstance(
                                            clientCheck.id,
                                            checkDate,
                                            checkUrl,
                                            OnlineCashActivity.LastScreen.CHECK_LIST.ordinal
                                        )
                                    )
                                }?.also {
                                    it.addToBackStack(null)
                                }?.also {
                                    it.commit()
                                }
                        } else {
                            activity?.let { act ->
                                Toast.makeText(
                                    act,
                                    "Не удалось загрузить чек",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                    // Shows the error text returned by the request; activity?.let skips the toast
                    // once the fragment has no activity.
                    override fun fail(error: String) {
                        activity?.let { act ->
                            Toast.makeText(
                                act,
                                error,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    // Exceptions from the request are shown as the throwable's toString.
                    override fun error(throwable: Throwable) {
                        activity?.let { act ->
                            Toast.makeText(
                                act,
                                throwable.toString(),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
        }
    }

    /**
     * Reports this screen as always visible; show and hide below do nothing.
     */
    override fun isCurrentScreenVisible(): Boolean = true

    override fun show() {}
    override fun hide() {}

    companion object {

        /**
         * Builds a new instance whose arguments bundle holds startFragment, which onCreateView
         * reads back; the lock is held on the companion object.
         */
        @Synchronized
        fun getInstance(startCashFragment: Int): CashCheckListScreen =
            CashCheckListScreen().apply {
                arguments = Bundle().apply {
                    putInt("startFragment", startCashFragment)
                }
            }
    }
}
