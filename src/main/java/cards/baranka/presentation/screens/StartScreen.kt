/*
 * Builds the start screen as a set of server-driven widgets and keeps it in step with the card,
 * working-state and service logic around it. Each time the screen resumes, getWidgets asks the
 * server for the widget list and hands each widget, by its type string, to a builder: balance
 * cards in a swipeable carousel, the orders working switch, a web banner, the latest checks, or
 * the list of switchable services. The screen also serves as the view for JumperPresenter, which
 * it acquires in onCreateView, onStart, onResume and showJumperWidget, and drops in onStop. The
 * selected card index and id are mirrored into static fields on MainActivity. Balances refresh
 * through the activity-scoped MainViewModel channel and through refreshBalance. onViewCreated must
 * run before any widget builder, because it sets the lateinit switch fields they use.
 */
package cards.baranka.presentation.screens

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cards.baranka.JumpApplication
import cards.baranka.R
import cards.baranka.data.GlobalData
import cards.baranka.data.callbacks.ICallbackClientCards
import cards.baranka.data.callbacks.ICallbackGetClientCheck
import cards.baranka.data.callbacks.ICallbackWidgets
import cards.baranka.data.dataModels.ApiResponseClientCards.CardInfo
import cards.baranka.data.dataModels.ApiResponseGetClientCheck
import cards.baranka.data.dataModels.ApiResponseWidgets
import cards.baranka.data.dataModels.ApiResponseWidgets.Widget
import cards.baranka.data.local.IsWorking
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.arch.handleError
import cards.baranka.framework.onSuccess
import cards.baranka.jumper.IJumperView
import cards.baranka.jumper.JumperActivity
import cards.baranka.jumper.JumperAdapterDashboard
import cards.baranka.jumper.JumperDataHolder
import cards.baranka.jumper.JumperPresenter
import cards.baranka.jumper.JumperTaxiModel
import cards.baranka.jumper.SwitchClickListener
import cards.baranka.jumper.chains.ChainFactory
import cards.baranka.jumper.results.ResultYandexEvent
import cards.baranka.jumper.service.TaxiSwitcherService
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.activities.OnlineCashActivity
import cards.baranka.presentation.activities.ReferalActivity
import cards.baranka.presentation.custom_views.CustomSwipeRefreshView
import cards.baranka.presentation.screens.main.MainViewModel
import cards.baranka.presentation.screens.taxi.TaxiScreen
import cards.baranka.presentation.utils.AppState
import cards.baranka.utility.CardViewsDashboard

import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import kotlin.math.min

import org.koin.android.viewmodel.ext.android.viewModelByClass

/**
 * The screen is shown and hidden by toggling the visibility of its root view, and it also receives
 * JumperPresenter's view callbacks.
 */
class StartScreen : Screen(), IJumperView {

    /**
     * Root view that show, hide and isCurrentScreenVisible toggle or read. It is lateinit, so any
     * of those calls made before it is assigned throws.
     */
    protected lateinit var screen: ScrollView

    /**
     * The navigation header views and menu are only stored here, through setParams.
     */
    protected var navName: TextView? = null
    protected var navId: TextView? = null
    protected var navMenu: Menu? = null

    /**
     * Built in onViewCreated. setIsWorkingWithoutListener and initIsWorkingSwitch detach and
     * reattach this same instance around programmatic changes.
     */
    private lateinit var isWorkingSwitchListener: CompoundButton.OnCheckedChangeListener
    private var ordersSwitchListener: CompoundButton.OnCheckedChangeListener? = null

    private lateinit var isWorkingSwitchTextView: TextView
    private lateinit var isWorkingSwitchActiveZone: LinearLayout
    lateinit var isWorkingSwitch: SwitchCompat

    /**
     * Holds the last non-null widget list from the server. It is lateinit, so reading it before
     * the first successful reply throws.
     */
    lateinit var widgetList: List<Widget>

    /**
     * Both are set through setParams. taxiScreen is the only place the working switch forwards its
     * state to; while it is null, a flip only relabels the switch.
     */
    private var openScreen: String? = null
    private var taxiScreen: TaxiScreen? = null

    private var mainViewModel: MainViewModel? = null

    /**
     * Index into UserInfo.clientCards that currentCardId reads. setCurrentCardId is the only place
     * that changes it.
     */
    private var curCardIdx: Int = 0
    /**
     * One entry per card in the carousel, in the same order as the card list it was built from. It
     * stays null until createCards first runs, and updateCards and the balance observer do nothing
     * while it is null.
     */
    var cardViews: MutableList<CardViewsDashboard>? = null
    /**
     * Set to null in onStop. Every use either checks for null or first re-fetches the presenter
     * through getInstance.
     */
    private var jumperPresenter: JumperPresenter? = null
    lateinit var jumperDataHolder: JumperDataHolder
    lateinit var jumperAdapter: JumperAdapterDashboard

    override fun show() {
        screen.visibility = View.VISIBLE
    }

    override fun hide() {
        screen.visibility = View.GONE
    }

    override fun isCurrentScreenVisible(): Boolean {
        return screen.visibility == View.VISIBLE
    }

    /**
     * Inflates the layout and wires the jumper data holder and presenter. The fragment context is
     * tried first and the activity second. If both are null, jumperDataHolder stays uninitialized,
     * and createJumperItems checks for that later.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_start, container, false)
        val activity = context
        val activity2 = getActivity()
        if (activity != null) {
            jumperDataHolder = JumperDataHolder.getInstance(activity)
            jumperPresenter = JumperPresenter.getInstance(this)
            jumperPresenter?.init()
        } else if (activity2 != null) {
            jumperDataHolder = JumperDataHolder.getInstance(activity2)
            jumperPresenter = JumperPresenter.getInstance(this)
            jumperPresenter?.init()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Publishes the selected card id before any card view exists. With curCardIdx 0 and client
        // cards whose first id is "A", MainActivity receives "A". With no client cards it receives
        // "".
        MainActivity.currentCardsIdInScreen = currentCardId
        // Pull-to-refresh reloads every widget. The spinner is stopped in the reply callbacks, not
        // here.
        requireView().findViewById<CustomSwipeRefreshView>(R.id.startScreenRefreshLayout)
            .setOnRefreshListener {
                getWidgets()
            }
        // The view model comes from the activity's scope, so emissions on its channel are shared
        // with the activity.
        mainViewModel =
            requireActivity().viewModelByClass(MainViewModel::class).value
        // The observer is tied to the activity's lifecycle. Each emission updates only the card
        // view whose card id equals lastCardId, and emissions that arrive before the carousel is
        // built are ignored.
        mainViewModel!!.channel.observe(requireActivity()) {
            onSuccess(cardBalance) { balance ->
                if (cardViews == null) return@onSuccess
                (cardViews as MutableList<CardViewsDashboard>).forEach { card ->
                    if (card.card.id == lastCardId) {
                        // The frozen balance is passed along when the card has one; otherwise the
                        // card receives an empty string in its place.
                        card.card.balanceFrozen?.let {
                            card.updateBalance(balance, it)
                        } ?:
                            card.updateBalance(balance, "")
                    }

                }

            }
        }


        // These three views come from a different R class than the rest of the layout lookups. The
        // listener below needs them, so they must be found first.
        isWorkingSwitchActiveZone = view.findViewById(ya.taksi.rabota.R.id.workingSwitchLayout)
        isWorkingSwitchTextView = view.findViewById(ya.taksi.rabota.R.id.ordersSwitchText)
        isWorkingSwitch = view.findViewById(ya.taksi.rabota.R.id.ordersSwitch)
        // Maps the checked state to IsWorking, relabels the switch with that state's string, and
        // forwards the state to taxiScreen when it is set. context!! throws if the switch fires
        // while the fragment is detached.
        isWorkingSwitchListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            val isWorking = IsWorking.of(isChecked)
            isWorkingSwitchTextView.text = context!!.resources.getString(isWorking.stringId)
            if (taxiScreen != null)
                taxiScreen!!.switchWorking(isWorking)
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-fetches the presenter, because onStop clears it on every stop.
        if (jumperPresenter == null)
            jumperPresenter = JumperPresenter.getInstance(this)

        requireView().findViewById<ImageButton>(R.id.startScreenButtonMenuMain)
            .setOnClickListener { (activity as? MainActivity)?.openNavDrawer() }

    }

    override fun onResume() {
        super.onResume()
        // Records Start as the last app state on every resume, before the widgets reload.
        GlobalData.lastAppState = AppState.Start
        if (jumperPresenter == null)
            jumperPresenter = JumperPresenter.getInstance(this)
        // The presenter is resumed, and then the whole widget set is requested again, on every
        // return to the screen.
        jumperPresenter?.onResume()
        getWidgets()
    }

    override fun onStop() {
        // Dropping the presenter makes service-switch taps and the dialog's retry action do
        // nothing until onStart or onResume acquires it again.
        jumperPresenter = null
        super.onStop()
    }

    /**
     * The presenter's permission, payment, switch, warning and exit-switch calls have no effect on
     * this screen.
     */
    override fun verifyPermissions() {
    }

    override fun showNoPaymentState() {
    }

    override fun toggleSwitchOn(on: Boolean) {
    }

    override fun toggleWarning(on: Boolean) {
    }

    override fun enableExitSwitch(enable: Boolean) {
    }

    /**
     * Stores the navigation views and the optional taxiScreen. It can be called at any time, and a
     * later call replaces the earlier values.
     */
    fun setParams(
        navName: TextView,
        navId: TextView,
        navMenu: Menu,
        openScreen: String?,
        taxiScreen: TaxiScreen?
    ) {

        this.navName = navName
        this.navId = navId
        this.navMenu = navMenu
        this.openScreen = openScreen
        this.taxiScreen = taxiScreen
    }

    /**
     * Resolves curCardIdx against UserInfo.clientCards. For example, with three cards and index 1
     * it returns the second card's id. An index of 5 returns "", and so does a card whose id is
     * null or an empty list.
     */
    private val currentCardId: String
        get() {
            val clientCards = UserInfo.clientCards
            if (clientCards != null && clientCards.size > 0) {
                return if (curCardIdx < clientCards.size) {
                    clientCards[curCardIdx].id ?: ""
                } else ""
            }
            return ""
        }

    /**
     * The request is asynchronous. Widgets are handled in the order the server sends them, types
     * with no matching branch are ignored, and widgets absent from the reply keep whatever
     * visibility they had before.
     */
    private fun getWidgets() {
        Log.d("myLog", "getWidgets")
        TaxiApi.getBStartWidgets(
            UserInfo.phone,
            UserInfo.deviceId,
            UserInfo.customerId,
            object : ICallbackWidgets {
                override fun Success(apiResponseWidgets: ApiResponseWidgets.Widgets) {
                    // A reply that comes after the screen has left, or while it has no view, is dropped.
                    if (!isAdded) return
                    // Both the spinner reset and the widget building need the view, so the reply
                    // is dropped when it is gone.
                    val refreshLayout = view?.findViewById<CustomSwipeRefreshView>(R.id.startScreenRefreshLayout) ?: return
                    // Posted so the spinner stops on the view's message queue instead of in the
                    // middle of the callback.
                    refreshLayout.post { refreshLayout.isRefreshing = false }
                    val widgetWrapper = apiResponseWidgets.widgets
                    if (widgetWrapper != null) {
                        Log.d(
                            "myLog",
                            "UserInfo.clientInfo " + UserInfo.clientInfo
                        )
                        // The stored list is replaced only when the reply carries a list; a null
                        // list leaves the previous one and the current views as they are.
                        widgetList = widgetWrapper
                        for (w in widgetList) {
                            // A widget with a null type is skipped.
                            val type = w.type ?: continue
                            when (type) {
                                "balances" -> {
                                    Log.d("widgets", " widget.type ${w.type} -> widget ${w}")
                                    // A balances widget with a missing or empty card list hides
                                    // the carousel and its buttons instead of building cards.
                                    if (w.bDriverCards != null && w.bDriverCards!!.isNotEmpty()) {
                                        showBalanceCards(w)
                                    } else {
                                        setVisibilityToBalanceCardsItems(false)
                                    }
                                }
                                "orders" -> {
                                    Log.d("widgets", " widget.type ${w.type} -> widget ${w}")
                                    showOrders(w)
                                }
                                "webbanner" -> {
                                    Log.d("widgets", " widget.type ${w.type} -> widget ${w}")
                                    // The banner is hidden when its content, which is used as the
                                    // image address, is empty.
                                    if (w.content != null && w.content!!.isNotEmpty())
                                        showWebBanner(w)
                                    else
                                        setVisibilityToWebBannerItems(false)
                                }
                                "checks" -> {
                                    Log.d("widgets", " widget.type ${w.type} -> widget ${w}")
                                    showLastChecks(w)
                                }
                                "jumper" -> {
                                    Log.d("widgets", " widget.type ${w.type} -> widget ${w}")
                                    showJumperWidget(w)

                                }
                            }
                        }

                    }

                    // The progress bar is hidden after the dispatch, even when the reply had no
                    // widget list.
                    requireView().findViewById<FrameLayout>(R.id.startProgressBar)?.visibility = View.GONE
                }

                // Failures end the refresh indicator and the progress bar, keep the widgets shown
                // and toast what went wrong.
                override fun fail(errorText: String) {
                    Log.d("myLog", "widget error : $errorText ")
                    // A view is taken only while the fragment is attached; otherwise the failure
                    // is just logged.
                    val v = view?.takeIf { isAdded } ?: return
                    v.findViewById<CustomSwipeRefreshView>(R.id.startScreenRefreshLayout).isRefreshing = false
                    v.findViewById<FrameLayout>(R.id.startProgressBar)?.visibility = View.GONE
                    Toast.makeText(v.context, errorText, Toast.LENGTH_SHORT).show()
                }

                // Throwables go through fail, so the spinner, the progress bar and the toast are
                // handled the same way.
                override fun error(t: Throwable) {
                    Log.d("myLog", "widget throwable : $t ")
                    fail(t.toString())
                }
            })
    }

    /**
     * Shows the orders block and syncs the switch. A non-empty content string becomes the hint
     * text; an empty or null one hides the hint and its arrow.
     */
    internal fun showOrders(w: Widget) {
        setOrdersItemVisible()
        if (w.content != null && !w.content!!.isEmpty()) {
            requireView().findViewById<TextView>(R.id.ordersSwitchContentText).setText(w.content)
        } else {
            requireView().findViewById<View>(R.id.arrowToSwitch).setVisibility(View.GONE)
            requireView().findViewById<View>(R.id.ordersSwitchContentText)
                .setVisibility(View.GONE)
        }
        Log.d(
            "myLog",
            "UserInfo.isWorking " + UserInfo.isWorking
        )
        // initIsWorkingSwitch has already checked the switch for any state other than OFFLINE.
        // This call therefore changes nothing and fires no change event. IsWorking values are
        // compared by reference here.
        if (UserInfo.isWorking !== IsWorking.OFFLINE) {
            requireView().findViewById<SwitchCompat>(R.id.ordersSwitch).setChecked(true)
        }

    }

    /**
     * Makes the switch area visible and clickable. The hint arrow and text show only while the
     * switch is unchecked, so a driver who is already working does not see them.
     * initIsWorkingSwitch must run first, because this check reads the state that call sets.
     */
    private fun setOrdersItemVisible() {
        requireView().findViewById<View>(R.id.workingSwitchLayout).setVisibility(View.VISIBLE)
        initIsWorkingSwitch()
        requireView().findViewById<View>(R.id.ordersSwitch).setVisibility(View.VISIBLE)
        requireView().findViewById<View>(R.id.ordersSwitchText).setVisibility(View.VISIBLE)

        if (!requireView().findViewById<SwitchCompat>(R.id.ordersSwitch).isChecked) {
            requireView().findViewById<View>(R.id.arrowToSwitch).setVisibility(View.VISIBLE)
            requireView().findViewById<View>(R.id.ordersSwitchContentText)
                .setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<View>(R.id.arrowToSwitch).setVisibility(View.GONE)
            requireView().findViewById<View>(R.id.ordersSwitchContentText)
                .setVisibility(View.GONE)
        }
    }

    /**
     * Loads UserInfo.isWorking into the switch without triggering the listener. Tapping anywhere
     * in the surrounding zone then toggles the switch, and that toggle does fire the listener.
     */
    private fun initIsWorkingSwitch() {
        val isWorking = UserInfo.isWorking
        setIsWorkingWithoutListener(isWorking)
        isWorkingSwitchTextView.text = activity?.resources?.getString(isWorking.stringId)
        isWorkingSwitchActiveZone.isClickable = true
        isWorkingSwitchActiveZone.setOnClickListener { isWorkingSwitch.toggle() }
        isWorkingSwitch.setOnCheckedChangeListener(isWorkingSwitchListener)
    }

    /**
     * Callable from outside to reflect a state change without sending it back to taxiScreen. The
     * listener is detached, the switch is set, and the listener is reattached. OFFLINE leaves the
     * switch unchecked; every other IsWorking value checks it. onViewCreated must have run first.
     */
    fun setIsWorkingWithoutListener(isWorking: IsWorking) {
        Log.d("myLog", " Start screen setIsWorkingWithoutListener ")
        Log.d("myLog", " Start screen isWorking $isWorking ")

        isWorkingSwitch.setOnCheckedChangeListener(null)
        isWorkingSwitch.isChecked = isWorking != IsWorking.OFFLINE
        isWorkingSwitchTextView.text = activity?.resources?.getString(isWorking.stringId)
        isWorkingSwitch.setOnCheckedChangeListener(isWorkingSwitchListener)
    }

    /**
     * Sizes the banner as a square that is the screen width less two margins. For example, if
     * dpToPx returns 720 for the width and 36 for the 18 margin, wid is 720 - 36 - 36 = 648, and
     * the image is loaded at 648 by 648 with centerInside.
     */
    internal fun showWebBanner(w: Widget) {
        setVisibilityToWebBannerItems(true)
        val res = resources
        val config = res.configuration
        val mar = dpToPx(18f).toInt()
        val wid = dpToPx(config.screenWidthDp.toFloat()).toInt() - mar - mar
        val imageWebBanner = requireView().findViewById<RoundedImageView>(R.id.webBanner)
        setVisibilityToWebBannerItems(true)
        if (w.content != null && w.content!!.length > 0) {
            Picasso.get().load(w.content).resize(wid, wid).centerInside()
                .priority(Picasso.Priority.NORMAL).into(imageWebBanner)
        }

        // Only an internalUrl equal to TRUE opens ReferalActivity with the address under
        // LOADING_URL. A false or null value opens the address through an ACTION_VIEW intent.
        val linkIsInternal = w.internalUrl
        requireView().findViewById<RoundedImageView>(R.id.webBanner)
            .setOnClickListener { v ->
                if (linkIsInternal == java.lang.Boolean.TRUE) {
                    val activity = context
                    if (activity != null) {
                        val intent = Intent(activity, ReferalActivity::class.java)
                        intent.putExtra("LOADING_URL", w.url)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                    }
                } else {
                    val openURL = Intent(Intent.ACTION_VIEW, Uri.parse(w.url))
                    startActivity(openURL)
                }
            }
    }

    /**
     * Only the banner image itself is shown or hidden; no container around it changes.
     */
    internal fun setVisibilityToWebBannerItems(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.webBanner).setVisibility(visibility)
    }

    /**
     * Shows the carousel and wires the history link to switch the host activity to the Main state
     * before building the cards.
     */
    internal fun showBalanceCards(w: Widget) {
        setVisibilityToBalanceCardsItems(true)
        requireView().findViewById<TextView>(R.id.showHistoryText)
            .setOnClickListener { (activity as MainActivity).setFragment(AppState.Main) }
        createCards(w)
    }

    /**
     * The carousel and its button row are always shown or hidden together.
     */
    internal fun setVisibilityToBalanceCardsItems(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        requireView().findViewById<HorizontalScrollView>(R.id.scrollCards)
            .setVisibility(visibility)
        requireView().findViewById<RelativeLayout>(R.id.scrollCardsButtonsContainer)
            .setVisibility(visibility)
    }

    /**
     * Builds the balance carousel. Each raw card is converted to CardInfo by a Gson round trip. If
     * any conversion throws, handleError receives the throwable and the cards converted before it
     * are still shown. The cards are then sized to the display, laid out, and given swipe
     * snapping.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun createCards(w: Widget) {
        val activity = activity
        if (activity != null) {

            if (w.bDriverCards == null) return

            val cardList: MutableList<CardInfo> = ArrayList()
            try {
                val gson = Gson()

                for (c in w.bDriverCards!!) {
                    cardList.add(gson.fromJson(gson.toJson(c), CardInfo::class.java))
                }
            } catch (throwable: Throwable) {
                handleError(throwable)
            }

            val windowManager = activity.getSystemService(Activity.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)

            // Index of the last card. With an empty list this is -1, which no position matches.
            val IDX_LAST_ITEM = cardList.size - 1


            val bigOffset = dpToPx(20f).toInt()
            // Each card is the display width less two 20 offsets. For example, a 1080 px display
            // with a 50 px offset gives 1080 - 100 = 980.
            val cardWidth = size.x - bigOffset * 2


            // Total strip length, used as an overshoot target when snapping to the end. With three
            // cards, a 980 px card width, a 25 px gap and a 50 px offset: (980 + 25) * 3 + 100 =
            // 3115.
            val fullLength = (cardWidth + dpToPx(10f).toInt()) * cardList.size + bigOffset * 2

            // -1 marks "not measured"; the check in the posted snap below replaces it on every
            // createCards call, once the new cards have been laid out.
            var sizeScrollCard = -1

            // The starting card comes from MainActivity, so a rebuilt carousel returns to the card
            // selected earlier.
            var curPosIdx = MainActivity.currentCardsIndexInStartScreen

            requireView().findViewById<HorizontalScrollView>(R.id.scrollCards).post {
                // The screen may have been left before the snap's turn came.
                if (view == null) return@post
                // After layout, the content width minus the display width is the largest scroll
                // offset. The last card snaps there and any other card snaps to cardWidth * index.
                // For example, index 1 with a 980 px card width scrolls to 980.
                if (sizeScrollCard == -1)
                    sizeScrollCard = requireView().findViewById<HorizontalScrollView>(R.id.scrollCards)
                        .getChildAt(0).measuredWidth - size.x
                requireView().findViewById<HorizontalScrollView>(R.id.scrollCards)
                    .smoothScrollTo(if (curPosIdx == IDX_LAST_ITEM) sizeScrollCard else cardWidth * curPosIdx, 0)
            }

            // The listener always returns false, so the scroll view still performs the drag
            // itself. The listener only records the start offset and posts a snap when the finger
            // lifts.
            requireView().findViewById<HorizontalScrollView>(R.id.scrollCards)
                .setOnTouchListener(object : View.OnTouchListener {
                    var lastX = 0
                    // The threshold is in pixels of scroll offset, compared against the change
                    // between ACTION_DOWN and ACTION_UP.
                    val MOVE_LIMIT = 100
                    override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
                        val x = requireView().findViewById<HorizontalScrollView>(R.id.scrollCards).scrollX
                        when (motionEvent.action) {
                            MotionEvent.ACTION_DOWN -> {

                                lastX = x
                                Log.d(
                                    "ACTION",
                                    "ACTION_DOWN " + x + " / " + size + "bo: " + bigOffset + " cw " + cardWidth
                                )
                            }
                            MotionEvent.ACTION_UP -> {

                                Log.d("ACTION", "ACTION_UP $x / ${size}bo: $bigOffset cw $cardWidth")

                                // A drag shorter than the threshold does not change the card. An
                                // offset below half a card snaps to the start, an offset near the
                                // end snaps to fullLength (the scroll view stops at its largest
                                // offset), and anything else returns to the current card. With a
                                // 980 px card width and x = 400, the strip snaps to 0.
                                if (Math.abs(lastX - x) < MOVE_LIMIT) {
                                    if (x < cardWidth / 2) {
                                        Log.d("ACTION", "ACTION_UP 0!!")
                                        requireView().findViewById<HorizontalScrollView>(R.id.scrollCards)
                                            .post {
                                                requireView().findViewById<HorizontalScrollView>(R.id.scrollCards)
                                                    .smoothScrollTo(0, 0)
                                            }
                                    } else if (x > sizeScrollCard - bigOffset - cardWidth) {
                                        Log.d("ACTION", "ACTION_UP LAS!!")
                                        requireView().findViewById<HorizontalScrollView>(R.id.scrollCards)
                                            .post {
                                                requireView().findViewById<HorizontalScrollView>(R.id.scrollCards)
                                                    .smoothScrollTo(fullLength, 0)
                                            }
                                    } else {
                                        Log.d("ACTION", "ACTION_UP ELSE")
                                        requireView().findViewById<HorizontalScrollView>(R.id.scrollCards)
                                            .post {
                                                requireView().findViewById<HorizontalScrollView>(R.id.scrollCards)
                                                    .smoothScrollTo(
                                                        if (curPosIdx == IDX_LAST_ITEM) sizeScrollCard else cardWidth * curPosIdx,
                                                        0
                                                    )
                                            }
                                    }
                                } else {
                                    Log.d("ACTION", "ACTION_UP MOVE_LIMIT EXCEED")
                                    // A lower offset than at touch-down means the strip moved back
                                    // toward the first card, so the previous card is selected. For
                                    // example, with index 1, lastX 980 and x 700, the change is
                                    // 280, so the index becomes 0 and the strip scrolls to 0.
                                    if (x < lastX) { // onSwipeRight

                                        // At either end the index is clamped and saved, and the
                                        // handler returns without posting a snap.
                                        if (curPosIdx - 1 < 0) {
                                            curPosIdx = 0
                                            setCurrentCardId(curPosIdx)
                                            return false
                                        } else curPosIdx--
                                    } else {
                                        if (curPosIdx + 1 >= cardList.size) {
                                            curPosIdx = cardList.size - 1
                                            setCurrentCardId(curPosIdx)
                                            return false
                                        } else curPosIdx++
                                    }
                                    // The new index is saved into this screen and into
                                    // MainActivity before the snap is posted.
                                    setCurrentCardId(curPosIdx)

                                    requireView().findViewById<HorizontalScrollView>(R.id.scrollCards)
                                        .post {
                                            requireView().findViewById<HorizontalScrollView>(R.id.scrollCards)
                                                .smoothScrollTo(
                                                    if (curPosIdx == IDX_LAST_ITEM) sizeScrollCard else cardWidth * curPosIdx,
                                                    0
                                                )
                                        }
                                }
                            }
                            // A cancelled gesture resets the start offset and snaps back to the
                            // current card without changing it.
                            MotionEvent.ACTION_CANCEL -> {
                                lastX = x
                                Log.d("ACTION", "ACTION_CANCEL " + x + " / " + size + "bo: " + bigOffset + " cw " + cardWidth)
                                requireView().findViewById<HorizontalScrollView>(R.id.scrollCards)
                                    .post {
                                        requireView().findViewById<HorizontalScrollView>(R.id.scrollCards)
                                            .smoothScrollTo(
                                                if (curPosIdx == IDX_LAST_ITEM) sizeScrollCard else (cardWidth * curPosIdx),
                                                0
                                            )
                                    }
                            }
                            else -> {
                                Log.d("ACTION", "motionEvent.action else")
                                Log.d("ACTION", "motionEvent.action " + motionEvent.action)
                            }
                        }
                        return false
                    }
                })

            // On a rebuild, the old card views and their layout children are removed first, so
            // repeated widget refreshes do not stack duplicate cards.
            if (cardViews == null) {
                cardViews = ArrayList()
            } else {
                (cardViews as ArrayList<CardViewsDashboard>).clear()
                requireView().findViewById<LinearLayout>(R.id.layoutCards).removeAllViews()
            }
            for (idx in cardList.indices) {
                // Each card gets the shared card width, its index and the total count. The card
                // calls refreshAndUpdateCards with a card id.
                val cardView =
                    LayoutInflater.from(activity).inflate(R.layout.header_cards_dashboard, requireView().findViewById(R.id.layoutCards), false)
                (cardViews as ArrayList<CardViewsDashboard>).add(
                    CardViewsDashboard(
                        cardView,
                        cardList[idx],
                        cardWidth,
                        idx,
                        cardList.size
                    ) { refreshAndUpdateCards(it) }
                )
                requireView().findViewById<LinearLayout>(R.id.layoutCards).addView(cardView)
            }


        }
    }



    /**
     * Keeps the local index and MainActivity's static index and id in step. The id is looked up in
     * UserInfo.clientCards, not in the list the carousel was built from.
     */
    internal fun setCurrentCardId(idx: Int) {
        curCardIdx = idx
        MainActivity.currentCardsIndexInStartScreen = idx
        MainActivity.currentCardsIdInScreen = currentCardId
    }

    /**
     * Notifies the view model about the card, and then fetches every balance again.
     */
    private fun refreshAndUpdateCards(cardId: String) {
        mainViewModel?.updateCard(cardId)
        refreshBalance()
    }

    /**
     * Requests all driver balances. On success the list is stored in UserInfo.clientCards and
     * pushed into the existing card views. Failures and throwables are ignored.
     */
    fun refreshBalance(): Boolean {
        val ret = booleanArrayOf(false)
        TaxiApi.getBDriverBalances(
            UserInfo.phone,
            UserInfo.deviceId,
            object : ICallbackClientCards {
                override fun Success(cardList: List<CardInfo>) {
                    UserInfo.clientCards = cardList
                    val clientCards = UserInfo.clientCards
                    if (clientCards != null) {
                        updateCards(clientCards)
                    }
                    ret[0] = true
                }

                override fun fail(errorText: String) {
                }

                override fun error(t: Throwable) {
                }
            })
        return ret[0]
    }

    /**
     * Pairs card views with the new data by position, up to the shorter of the two lists. With
     * three views and two cards, the first two views are updated and the third keeps its old data.
     */
    private fun updateCards(cardList: List<CardInfo>) {
        if (cardViews == null || cardViews!!.size == 0) {
            return
        }

        val count = min(cardViews!!.size, cardList.size)

        for (idx in 0 until count) {
            cardViews!![idx].update(cardList[idx])
        }
    }

    /**
     * Shows the checks block. A missing or empty list shows only the "no checks" text. Both links
     * open OnlineCashActivity, which is told which fragment to start with by the enum ordinal
     * under startFragment.
     */
    internal fun showLastChecks(w: Widget) {
        setVisibilityToLastChecksItems(true)
        if (w.bChecks == null || w.bChecks!!.isEmpty()) {
            requireView().findViewById<TextView>(R.id.textNoChecks).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.textNoChecks).visibility = View.GONE
            createChecks(w)
        }

        requireView().findViewById<TextView>(R.id.getAllChecksText).setOnClickListener {
            //Переход на список чеков
            val activity = context
            if (activity != null) {
                val intent = Intent(activity, OnlineCashActivity::class.java)
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                intent.putExtra("startFragment", OnlineCashActivity.FragmentType.CHECK_LIST.ordinal)
                startActivity(intent)
            }
        }

        requireView().findViewById<Button>(R.id.buttonGetCheck).setOnClickListener {
            val activity = context
            if (activity != null) {
                val intent = Intent(activity, OnlineCashActivity::class.java)
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                intent.putExtra(
                    "startFragment",
                    OnlineCashActivity.FragmentType.CASH_MAIN_SCREEN.ordinal
                )
                startActivity(intent)
            }
        }
    }

    private fun setVisibilityToLastChecksItems(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        requireView().findViewById<RelativeLayout>(R.id.checksButtonsContainer).visibility = visibility
        requireView().findViewById<LinearLayout>(R.id.checksLinearLayout).visibility = visibility
        requireView().findViewById<Button>(R.id.buttonGetCheck).visibility = visibility
    }

    private fun createChecks(w: Widget) {
        // Clears the rows from an earlier refresh before new ones are added.
        requireView().findViewById<LinearLayout>(R.id.checksLinearLayout).removeAllViewsInLayout()
        if (w.bChecks == null) return

        for (c in w.bChecks!!) {
            val checkView = LayoutInflater.from(JumpApplication.applicationContext)
                .inflate(
                    R.layout.item_client_check_dashboard,
                    requireView().findViewById(R.id.checksLinearLayout),
                    false)

            val checkDate = checkView.findViewById<TextView>(ya.taksi.rabota.R.id.checkDate)
            val checkAmount = checkView.findViewById<TextView>(ya.taksi.rabota.R.id.checkAmount)
            val checkAggregator = checkView.findViewById<TextView>(ya.taksi.rabota.R.id.checkAggregator)
            val checkId = checkView.findViewById<TextView>(ya.taksi.rabota.R.id.checkId)
            val checkState = checkView.findViewById<TextView>(ya.taksi.rabota.R.id.checkState)

            checkDate.text = c.date
            // Drops a trailing ".0" from the amount's text form. For example, 150.0 shows as "150"
            // and 150.5 stays "150.5"; a fixed sign is then appended after a space.
            val amount = String.format(
                "%s \u20bd", c.amount.toString().removeSuffix(".0")
            )
            checkAmount.text = amount
            checkAggregator.text = c.aggregator
            val nCheckId = String.format("# %s", c.id)
            checkId.text = nCheckId
            checkState.text = c.state
            // stateColor must be a string that Color.parseColor accepts, such as "#RRGGBB".
            checkState.setTextColor(Color.parseColor(c.stateColor))

            requireView().findViewById<LinearLayout>(R.id.checksLinearLayout)
                .addView(checkView)
            // Tapping a row fetches that check from the server by its id.
            checkView.setOnClickListener { v ->
                getCheckByIdAndStartCheckQRScreen(
                    c.id,
                    c.date
                )
            }
        }

    }

    /**
     * Checks with a missing or empty id are ignored. With a non-empty URL, the reply opens
     * OnlineCashActivity on the QR fragment, passing the id, date and URL, and marks the start
     * screen as the screen to return to. An empty URL shows a toast instead.
     */
    private fun getCheckByIdAndStartCheckQRScreen(checkId: String?, checkDate: String?) {
        if (checkId == null || checkId.isEmpty()) return

        TaxiApi.getBClientCheck(
            UserInfo.phone,
            UserInfo.deviceId,
            UserInfo.customerId,
            checkId,
            object : ICallbackGetClientCheck {
                override fun Success(clientCheck: ApiResponseGetClientCheck.ClientCheck) {
                    val checkUrl = clientCheck.url
                    if (checkUrl != null && checkUrl.length > 0) {
                        // The driver may have left the screen before the check came.
                        if (!isAdded) return
                        val intent = Intent(activity, OnlineCashActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        Log.d("myLog cash",
                                " start screen checkId $checkId checkDate $checkDate checkUrl $checkUrl"
                        )

                        intent.putExtra(
                            "startFragment",
                            OnlineCashActivity.FragmentType.CHECK_QR.ordinal
                        )
                        intent.putExtra("id", checkId)
                        intent.putExtra("creationDate", checkDate) //Дата создания чека
                        intent.putExtra("url", checkUrl)
                        intent.putExtra(
                            "lastFragment",
                            OnlineCashActivity.LastScreen.START_SCREEN.ordinal
                        )
                        Log.d("myLog cash",
                                " start screen LAST_FRAGMENT_KEY: lastFragment ordinal: " +
                                    OnlineCashActivity.LastScreen.START_SCREEN.ordinal
                        )
                        startActivity(intent)
                    } else {
                        // Qualified so that it reads the fragment's activity rather than a member
                        // of the callback object.
                        val activity = this@StartScreen.activity
                        if (activity != null) {
                            val toast = Toast.makeText(
                                activity,
                                "Не удалось загрузить чек",
                                Toast.LENGTH_SHORT
                            )
                            toast.show()
                        }
                    }
                }

                // Server failures and throwables are shown as a toast only while an activity is
                // attached.
                override fun fail(error: String) {
                    val activity = activity
                    if (activity != null) {
                        val toast = Toast.makeText(activity, error, Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }

                override fun error(throwable: Throwable) {
                    val activity = activity
                    if (activity != null) {
                        val toast = Toast.makeText(activity, throwable.toString(), Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            })
    }

    /**
     * Shows the services block, re-fetches the presenter if onStop has dropped it, wires the link
     * to JumperActivity without a transition animation, and fills the list.
     */
    internal fun showJumperWidget(w: Widget) {
        setVisibilityToJumperWidgetItems(true)

        if (jumperPresenter == null)
            jumperPresenter = JumperPresenter.getInstance(this)

        requireView().findViewById<TextView>(R.id.goToJumperText).setOnClickListener {
            val activity = this@StartScreen.context
            if (activity != null) {
                val intent = Intent(activity, JumperActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                startActivity(intent)
                (activity as Activity).overridePendingTransition(0, 0)
            }
        }

        createJumperItems()
    }

    private fun setVisibilityToJumperWidgetItems(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        requireView().findViewById<RelativeLayout>(R.id.jumperButtonsContainer)
            .visibility = visibility
        requireView().findViewById<RecyclerView>(R.id.recyclerViewServices)
            .setVisibility(visibility)
    }

    /**
     * Falls back to the application context when the fragment is detached, and creates the data
     * holder if onCreateView could not. Each call creates a new adapter, so rebuilds start from
     * the holder's current data.
     */
    private fun createJumperItems() {
        var activity = context
        if (activity == null)
            activity = JumpApplication.applicationContext
        if (!this::jumperDataHolder.isInitialized)
            jumperDataHolder = JumperDataHolder.getInstance(activity)


        if (requireView().findViewById<RecyclerView>(R.id.recyclerViewServices) != null) {
            val rvApps = requireView().findViewById<RecyclerView>(R.id.recyclerViewServices)
            val layoutManager =
                LinearLayoutManager(activity)
            rvApps.layoutManager = layoutManager
            // The decoration is prepared but not attached to the list
            val itemDecoration = DividerItemDecoration(activity, DividerItemDecoration.HORIZONTAL)
            val divider = ContextCompat.getDrawable(activity, R.drawable.divider)
            if (divider != null) {
                itemDecoration.setDrawable(divider)
            }

            // Switch taps go to the presenter only while it is held; between onStop and the next
            // onStart they do nothing.
            jumperAdapter = JumperAdapterDashboard(object : SwitchClickListener {
                override fun onSwitched(model: JumperTaxiModel) {
                    if (jumperPresenter != null) {
                        jumperPresenter!!.onServiceClick(model)
                    }
                }
            })
            requireView().findViewById<RecyclerView>(R.id.recyclerViewServices).adapter = jumperAdapter
            jumperAdapter.update(jumperDataHolder.allData)
        }
    }

    /**
     * Each presenter dialog needs a context and is skipped when neither the fragment context nor
     * the activity is available.
     */
    override fun onNoServiceChecked() {
        val context: Context = this.context ?: activity ?: return
        AlertDialog.Builder(context)
            .setMessage(R.string.error_no_services_enabled)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    override fun showServiceNotConnectedDialog() {
        val context: Context = this.context ?: activity ?: return
        AlertDialog.Builder(context)
            .setMessage(R.string.error_service_not_connected_restart_app)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * Updates that arrive before the list has been built are dropped; the next createJumperItems
     * reads the holder afresh.
     */
    override fun updateServices(newData: JumperDataHolder) {
        if (this::jumperAdapter.isInitialized) {
            jumperAdapter.update(newData.allData)
        }
    }

    /**
     * A shouldWaitOn value of true picks the exit message; false or null picks the busy message.
     * The action button passes shouldWaitOn and a new ChainFactory to the presenter to run the
     * toggle chain again.
     */
    override fun onYandexSwitchFailed(result: ResultYandexEvent) {
        val context: Context = this.context ?: activity ?: return
        AlertDialog.Builder(context)
            .setMessage(if (result.shouldWaitOn == true) R.string.error_yandex_failed_to_exit else R.string.error_yandex_failed_to_busy)
            .setNegativeButton(R.string.action_goto_yandex) { _, _ ->
                if (jumperPresenter != null) {
                    val chainFactory = ChainFactory(context)
                    jumperPresenter!!.onOnlyYandexToggleChain(result.shouldWaitOn!!, chainFactory)
                }
            }
            .setPositiveButton(R.string.action_understood, null)
            .show()
    }

    /**
     * Once the switch completes, control returns to the services screen through
     * TaxiSwitcherService.
     */
    override fun onYandexSwitchComplete() {
        val context: Context = this.context ?: activity ?: return
        TaxiSwitcherService.returnToJumper(context)
    }

    /**
     * Rebuilds the services list and its adapter from the data holder.
     */
    override fun onUpdateJumperAtStartScreen() {
        createJumperItems()
    }

}
