/*
 * Shows the driver's payment cards in a horizontal strip, with a day-grouped history of balance
 * transactions for the selected card below them, all fetched through TaxiApi. onViewCreated wires
 * the views, starts a ten-minute ClientInfoTask timer, sets up pull-to-refresh and calls initData.
 * initData loads the cards, builds their views and then loads the first window of transactions
 * through refreshTransactions. Scrolling past 60% of the list calls loadOldTransactions, which
 * widens the day window and appends older rows to the same TableLayout. Client data is read from
 * and written to the shared UserInfo object, and the is-working switch forwards its changes to the
 * TaxiScreen passed in through setParams.
 */
package cards.baranka.presentation.screens.main

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TableLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackClientCards
import cards.baranka.data.callbacks.ICallbackParks
import cards.baranka.data.callbacks.ICallbackTransactions
import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.data.dataModels.ApiResponseClientCards.CardInfo
import cards.baranka.data.dataModels.ApiResponseClientInfo
import cards.baranka.data.dataModels.ApiResponseTransactions
import cards.baranka.data.dataModels.ApiResponseTransactions.ClientTransaction
import cards.baranka.data.local.IsWorking
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.extensions.unsafeLazy
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.activities.ReferalActivity
import cards.baranka.presentation.adapters.TimeSumAdapter
import cards.baranka.presentation.screens.OutOfBarankaScreen
import cards.baranka.presentation.screens.Screen
import cards.baranka.presentation.screens.registration.RegistrationScreen
import cards.baranka.presentation.screens.taxi.TaxiScreen
import cards.baranka.presentation.utils.AnimUtil
import cards.baranka.utility.CardViews
import cards.baranka.utility.StopDetectableScrollView
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.header.MaterialHeader
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import net.cachapa.expandablelayout.ExpandableLayout
import org.koin.android.viewmodel.ext.android.viewModel

/**
 * Fragment screen that owns the card strip, the transaction table and the is-working switch. Most
 * of its state is lateinit and is only usable after onViewCreated has run.
 */
class MainScreen : Screen() {
    var taxiScreen : TaxiScreen? = null
    lateinit var buttonMenu: ImageButton
    lateinit var  scrollView : StopDetectableScrollView
    protected lateinit var tableLayout : TableLayout
    lateinit var  refreshProgress : ProgressBar
    lateinit var currentActivity: FragmentActivity
    lateinit var layoutCards : LinearLayout
    lateinit var scrollCards: HorizontalScrollView
    lateinit var mPtrFrameLayout : PtrFrameLayout

    /**
     * Built on first access only. It is pushed when there is no client info or the client has no
     * cards.
     */
    private val outOfBarankaScreen: OutOfBarankaScreen by unsafeLazy { OutOfBarankaScreen() }
    protected lateinit var screen: RelativeLayout
    lateinit var drawer : DrawerLayout

    protected lateinit var splashImage: RelativeLayout
    /**
     * Only written through hideSplashIfLoaded, together with the flag below.
     */
    private var splashClientInfoLoaded = false
    private var splashTransactionsLoaded = false

    /**
     * Window of days requested from getTransactions. refreshTransactions resets the offset to 0,
     * loadOldTransactions moves it forward, and setCurrentCardId resets the limit to 7.
     */
    private var curOffsetDays = 0
    private var curLimitDays = 7
    lateinit var isWorkingSwitch : Switch

    private lateinit var isWorkingSwitchActiveZone : LinearLayout
    private lateinit var isWorkingSwitchTextView : TextView
    private lateinit var isWorkingSwitchListener : CompoundButton.OnCheckedChangeListener
    var mainViewModel: MainViewModel? = null

    /**
     * Index into UserInfo.clientInfo.cards. It is changed only through setCurrentCardId.
     */
    private var curCardIdx = 0
    internal var cardViews: MutableList<CardViews>? = null
    /**
     * Kept so that onDestroyView can stop the ClientInfoTask schedule.
     */
    private var timerExecutor: ScheduledExecutorService? = null

    /**
     * Id of the selected card, sent with every transaction request. It falls back to an empty
     * string when there is no client info, the card list is empty, or curCardIdx is past the end
     * of the list.
     */
    val currentCardId: String
        get() {
            if (UserInfo.clientInfo != null &&
                UserInfo.clientInfo!!.cards.size > 0 &&
                curCardIdx < UserInfo.clientInfo!!.cards.size
            )
                return UserInfo.clientInfo!!.cards[curCardIdx].id
            return ""
        }

    protected var navName: TextView? = null
    protected var navId: TextView? = null
    protected var navMenu: Menu? = null
    var openScreen: String? = null
    var registrationScreen : RegistrationScreen? = null
    /**
     * Stores the navigation views, the requested start screen and the TaxiScreen for later use.
     * navName and openScreen are read in initData and updateDataWithClientInfo, and taxiScreen is
     * read by the switch listener. The nullable fields let those reads cope with this never being
     * called.
     */
    fun setParams(
        navName: TextView,
        navId: TextView,
        navMenu: Menu,
        openScreen: String?,
        taxiScreen : TaxiScreen?
    ) {
        this.navName = navName
        this.navId = navId
        this.navMenu = navMenu
        this.openScreen = openScreen
        this.taxiScreen = taxiScreen
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Uses the host activity and falls back to casting the context. currentActivity is used
        // later to inflate the day headers.
        val fragmentActivity = activity
        if (fragmentActivity != null) {
            currentActivity = fragmentActivity
        } else {
            context?.let { currentActivity = it as FragmentActivity }
        }
        // The cast requires the host to be a MainActivity. Without one, this throws before any
        // other view is wired.
        drawer = (activity as MainActivity).findViewById(ya.taksi.rabota.R.id.drawer_layout)
        Log.d("myLog","drawer "+drawer)
        buttonMenu = view.findViewById(R.id.button_menu_main)
        // The menu button opens the navigation drawer through MainActivity. When the host is not a
        // MainActivity, the safe cast turns the click into a no-op.
        buttonMenu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val mainActivity = this@MainScreen.activity as? MainActivity
                mainActivity?.openNavDrawer()
            }
        })
        layoutCards = view.findViewById(R.id.layout_cards)
        scrollCards = view.findViewById(R.id.scroll_cards)
        outOfBarankaScreen.hide()
        // ClientInfoTask first runs one minute after the view is created, then every 10 minutes,
        // until the view is destroyed.
        val timerExecutor = Executors.newSingleThreadScheduledExecutor()
        this.timerExecutor = timerExecutor
        timerExecutor.scheduleAtFixedRate(
            ClientInfoTask(this),
            1,
            10,
            TimeUnit.MINUTES
        )

        mPtrFrameLayout = view.findViewById(R.id.swipe_container)
        refreshProgress = view.findViewById(R.id.refresh_progress)
        refreshProgress.alpha = 0f
        // Pull-to-refresh header, 150dp tall with 100dp top padding, so the spinner sits near the
        // bottom of the pulled area.
        val header = MaterialHeader(context)
        header.setColorSchemeColors(context!!.resources.getIntArray(R.array.pull_to_refresh_colors))
        header.layoutParams =
            PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(150f).toInt())
        header.setPadding(0, dpToPx(100f).toInt(), 0, dpToPx(10f).toInt())
        header.setPtrFrameLayout(mPtrFrameLayout)

        // Keeps the loading state for at least 500 ms and closes the header over 500 ms. These are
        // library settings measured in milliseconds.
        mPtrFrameLayout.setLoadingMinTime(500)
        mPtrFrameLayout.setDurationToCloseHeader(500)
        mPtrFrameLayout.headerView = header
        mPtrFrameLayout.addPtrUIHandler(header)
        // A resistance of 5 makes the pull slower than the finger. A refresh ratio of 0.02 starts
        // a refresh once the pull reaches 2% of the header height, which is 3dp for a 150dp
        // header.
        mPtrFrameLayout.setResistance(5f)
        mPtrFrameLayout.setRatioOfHeaderHeightToRefresh(0.02f)
        mPtrFrameLayout.setPullToRefresh(true)
        // RefreshHandler receives the pull-to-refresh callbacks. Every path through
        // refreshTransactions ends with refreshComplete, which closes the header.
        mPtrFrameLayout.setPtrHandler(RefreshHandler(this))


        screen = view.findViewById(R.id.main_screen)
        tableLayout = view.findViewById(R.id.list_balance_entries)
        scrollView = view.findViewById(R.id.main_scroll)

        // Every scroll change feeds setScrollProgress. That moves the card strip with the content
        // and may trigger loading of older transactions.
        scrollView.viewTreeObserver.addOnScrollChangedListener(object :
            ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                setScrollProgress(this@MainScreen.scrollView.scrollY)
            }
        })
        isWorkingSwitchActiveZone = view.findViewById(R.id.is_working_switch_active_zone)
        isWorkingSwitchTextView = view.findViewById(R.id.is_working_switch_text_view)
        isWorkingSwitch = view.findViewById(R.id.is_working_switch)

        // User toggles map the checked state to an IsWorking value, relabel the switch, and
        // forward the value to taxiScreen, if one was set.
        isWorkingSwitchListener = object :CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                val isWorking = IsWorking.of(isChecked)
                isWorkingSwitchTextView.text = context!!.resources.getString(isWorking.stringId)
                taxiScreen?.switchWorking(isWorking)
            }
        }
        // The switch is wired only when the client info has showOrders equal to "1". Otherwise the
        // whole switch zone is removed from the layout.
        if(UserInfo.clientInfo?.showOrders == "1") {
            initIsWorkingSwitch()
        }  else{
            isWorkingSwitchActiveZone.visibility = View.GONE

        }
        getClientParks()
        initData()
        // The view model is resolved through Koin with the activity as scope, so it is shared with
        // the activity. The observer is tied to the activity lifecycle, not the fragment view, so
        // it keeps receiving updates for as long as the activity lives.
        val mainViewModel: MainViewModel by (activity as FragmentActivity).viewModel()
        this.mainViewModel = mainViewModel
        mainViewModel
            .channel
            .observe(activity as LifecycleOwner, MainViewStateObserver(this))

    }

    override fun onDestroyView() {
        // shutdownNow cancels further ClientInfoTask runs and interrupts one that is running. This
        // keeps the timer from outliving the view it updates.
        timerExecutor?.shutdownNow()
        super.onDestroyView()
    }



    /**
     * Sets the stored working state before attaching the listener, so the initial value is not
     * forwarded to taxiScreen. A click anywhere in the zone toggles the switch, and the toggle
     * then goes through the listener.
     */
    private fun initIsWorkingSwitch() {
        val isWorking = UserInfo.isWorking
        setIsWorkingWithoutListener(isWorking)
        isWorkingSwitchTextView.text  = activity?.resources?.getString(isWorking.stringId)
        isWorkingSwitchActiveZone.apply {
            isClickable = true
            setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    isWorkingSwitch.toggle()
                }
            })
        }

        isWorkingSwitch.setOnCheckedChangeListener(isWorkingSwitchListener)
    }

    /**
     * Sets the switch from code without calling taxiScreen.switchWorking: the listener is detached
     * around the change and then attached again. Any state other than OFFLINE shows as checked.
     */
    fun setIsWorkingWithoutListener(isWorking: IsWorking){
        isWorkingSwitch.setOnCheckedChangeListener(null)
        isWorkingSwitch.isChecked  = isWorking != IsWorking.OFFLINE
        isWorkingSwitchTextView.text   = activity?.resources?.getString(isWorking.stringId)
        isWorkingSwitch.setOnCheckedChangeListener(isWorkingSwitchListener)
    }

    /**
     * Formats an amount string with two decimals as a signed, space-grouped sum. For "1234.50", i
     * counts the 6 digits, and the loop copies the integer digits with a space after the first,
     * giving "+ 1 234" and then ".50". The final replacements give "+ 1 234,50". For "100.00" the
     * result is "+ 100", because ",00" is removed. An empty input returns "0".
     */
    private fun getBeautifulSumLook(sum: String): String {
        if (sum.isEmpty())
            return "0"
        // i is the number of characters left to copy, not counting the point. The loop stops when
        // only the two hundredths remain, and those are appended with the point by the substring
        // after the loop.
        var i = sum.replace(".", "").length
        var k = 0
        val ret = StringBuilder()
        // A leading minus is replaced by "- " and skipped through k. It is also taken out of the
        // count, so the grouping only sees digits.
        if (sum[0] == '-') {
            ret.append("- ")
            i--
            k++
        } else
            ret.append("+ ")
        while (i > 2) {
            ret.append(sum[k])
            // (i - 2) is the number of integer digits still to copy, counting the current one. A
            // space follows a digit when the digits after it form whole groups of three. The i !=
            // 3 check keeps a space from appearing right before the last integer digit.
            if ((i - 2) % 3 == 1 && i != 3)
                ret.append(" ")
            i--
            k++
        }
        ret.append(sum.substring(k))
        return ret.toString().replace(".", ",").replace(",00", "")
    }

    /**
     * Inflates one transaction row, adds it to tableLayout and returns it. The date is expected as
     * "date time", and the first five characters of the time part give "HH:mm". Amounts starting
     * with '-' are coloured as negative, and the provider line is hidden when the provider name is
     * empty.
     */
    private fun createBalanceEntryView(transaction: ClientTransaction): View {
        val layoutInflater = LayoutInflater.from(activity)
        val entry = layoutInflater.inflate(R.layout.balance_entry, tableLayout, false)
        val entryName = entry.findViewById<TextView>(R.id.balance_entry_name)
        entryName.setText(transaction.comment)

        val entryTime = entry.findViewById<TextView>(R.id.balance_entry_time)
        val dateParts = transaction.date.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val time = dateParts[1].substring(0, 5)
        entryTime.setText(time)

        val entrySum = entry.findViewById<TextView>(R.id.balance_entry_total_sum)
        if (transaction.amount.get(0) == '-') {
            if (context != null)
                entrySum.setTextColor(ContextCompat.getColor(context!!, R.color.colorSumNegative))
        }
        entrySum.text = getBeautifulSumLook(transaction.amount)

        val entryDesc = entry.findViewById<TextView>(R.id.balance_entry_desc)
        entryDesc.setText(transaction.providerName)
        if (transaction.providerName.isEmpty())
            entryDesc.visibility = View.GONE

        tableLayout.addView(entry)
        return entry
    }

    /**
     * Builds one collapsible row for a run of same-provider transactions on one day. The header
     * shows the first entry's provider name with the count, for example "Provider (3)", and the
     * summed amount. The expandable list shows each entry's time and sum.
     */
    private fun createBalanceEntryView(entries: List<ClientTransaction>): View {
        val layoutInflater = LayoutInflater.from(activity)
        val entry = layoutInflater.inflate(R.layout.balance_entry_stack, tableLayout, false)
        val entryName = entry.findViewById<TextView>(R.id.balance_entry_name)
        entryName.text = String.format("%s (%d)", entries[0].providerName, entries.size)

        val entrySum = entry.findViewById<TextView>(R.id.balance_entry_total_sum)
        val entrySumExpanded = entry.findViewById<TextView>(R.id.balance_entry_total_sum_expanded)
        // Sums the amounts in hundredths by removing the point. "12.50" adds 1250, so every amount
        // is expected to carry two decimals.
        var totalSum = 0
        for (a in entries.indices) {
            val entry = entries[a]
            totalSum += entry.amount.replace(".", "").toInt()
        }

        // Turns the hundredths total back into "units.hundredths" for getBeautifulSumLook. 950
        // gives "9.50", which shows as "+ 9,50"; -5 gives "-0.05", which shows as "- 0,05".
        var skipCnt = ("" + Math.abs(totalSum)).length - 2
        val sum = String.format("%02d", Math.abs(totalSum))
        if (skipCnt <= 0)
            skipCnt = 0
        val hundredths = sum.substring(skipCnt)
        val decimalSum = String.format("%s%d.%s", if (totalSum < 0) "-" else "", Math.abs(totalSum) / 100, hundredths)
        val beautifulSum = getBeautifulSumLook(decimalSum)
        entrySum.text = beautifulSum
        entrySumExpanded.text = beautifulSum

        entrySumExpanded.visibility = View.INVISIBLE


        val entryTime = entry.findViewById<TextView>(R.id.balance_entry_time)
        val lastEntry = entries[entries.size - 1]
        val diamond = entry.findViewById<ImageView>(R.id.balance_entry_diamond)

        // Shows a time range built from the last entry's time, then " - ", then the first entry's
        // time.
        entryTime.text = lastEntry.date.split("\\s+".toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()[1].substring(0, 5)+
                " - "+
                entries[0].date.split("\\s+".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()[1].substring(0, 5)




        val entryTimeList = entry.findViewById<ListView>(R.id.list_time_sum)

        val timeSumDatas = java.util.ArrayList<TimeSumData>()

        for (k in entries.indices) {
            val entry = entries[k]
            val time = entry.date.split("\\s+".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()[1].substring(0, 5)
            val sumTimed = getBeautifulSumLook(entry.amount)
            timeSumDatas.add(TimeSumData(time, sumTimed))
        }


        entryTimeList.adapter = TimeSumAdapter(timeSumDatas, activity)
        // Sizes the inner list at 40dp per entry, so it shows every row without scrolling itself.
        // Three entries give a height of 120dp.
        entryTimeList.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dpToPx((entries.size * 40).toFloat()).toInt()
        )

        var headerLayout =  entry.findViewById<RelativeLayout>(R.id.balance_entry_header_layout)
        var expandableListLayout = entry.findViewById<ExpandableLayout>(R.id.expandable_balance_entry)
        headerLayout.setBackgroundResource(R.color.transparent)
        // A positive total is shown green. Zero and negative totals are shown red, in both the
        // collapsed and the expanded sum.
        entrySum.setTextColor(entry.resources.getColor(if(totalSum>0) R.color.entrySumColorGreen else R.color.entrySumColorRed))
        entrySumExpanded.setTextColor(entry.resources.getColor(if(totalSum<=0) R.color.entrySumColorRed else R.color.entrySumColorGreen))
        entryTime.setTextColor(entry.resources.getColor(R.color.entryTimeColor))
        entryName.setTextColor(entry.resources.getColor(R.color.entryNameColor))
        diamond.visibility = View.GONE
        // The row starts collapsed. The click listener receives the views and the total so it can
        // change them when the row is tapped.
        expandableListLayout.setExpansion(0f)
        entry.findViewById<RelativeLayout>(R.id.balance_entry_stack_layout).setOnClickListener(
            BalanceEntryClickListener(expandableListLayout,headerLayout,entrySum,entry,totalSum,entryTime,entryName,diamond,entrySumExpanded)
        )




        tableLayout.addView(entry)

        return entry
    }

    /**
     * Largest scrollY the scroll view can reach: the content height minus the inner visible
     * height, never below 0. With no child, it is 0.
     */
    private val scrollRange: Int
        get() {
            var scrollRange = 0
            if (scrollView.childCount > 0) {
                val child = scrollView.getChildAt(0)
                scrollRange = Math.max(
                    0, child.height - (scrollView.height - scrollView.paddingBottom - scrollView.paddingTop)
                )
            }
            return scrollRange
        }

    /**
     * Called on every scroll change. Passing 60% of the scroll range triggers loadOldTransactions,
     * whose flag ignores repeat calls while a load is running. For a range of 2000px, that happens
     * past 1200px.
     */
    protected fun setScrollProgress(scrollY: Int) {
        val scrollCriticalPointHeader = dpToPx(150f)
        val scrollCriticalPointBalance = dpToPx(200f)
        val scrollCriticalPointCard = dpToPx(70f)

        if (scrollY > scrollRange * 0.6f) {
            loadOldTransactions()
        }


        var params = scrollCards.getLayoutParams() as ViewGroup.MarginLayoutParams
        // A negative top margin equal to scrollY moves the card strip up in step with the scrolled
        // content.
        params.topMargin = -scrollY
        scrollCards.setLayoutParams(params)

        var paramsRefresh = refreshProgress.getLayoutParams() as ViewGroup.MarginLayoutParams
        paramsRefresh.setMargins(0, -scrollY, 0, 0)

    }

    @SuppressLint("RtlHardcoded")
    private fun createBalanceEntryHeader(isFirstOne: Boolean, today: Calendar, date: Calendar): View {
        lateinit var layoutInflater : LayoutInflater
        try {
            layoutInflater = LayoutInflater.from(currentActivity)

        }catch (e: Exception){
            Log.d("myLog"," Exception "+e)
        }


        val header = layoutInflater.inflate(R.layout.balance_entry_day_header, tableLayout, false)

        val dateText = header.findViewById<TextView>(R.id.balance_entry_header_date)
        val dateStr: String
        if (today.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH) &&
            today.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
            today.get(Calendar.YEAR) == date.get(Calendar.YEAR)
        ) dateStr = "сегодня"
        else if (today.get(Calendar.DAY_OF_MONTH) - 1 == date.get(Calendar.DAY_OF_MONTH) &&
            today.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
            today.get(Calendar.YEAR) == date.get(Calendar.YEAR)
        ) dateStr = "вчера"
        else
            dateStr = String.format(
                "%d %s",
                date.get(Calendar.DAY_OF_MONTH),
                monthNames[date.get(Calendar.MONTH)]
            )
        dateText.text = dateStr;

        // Only the first header of a list keeps the balance label. Later headers hide it, get 10dp
        // top and 8dp bottom margins, and align their content to the bottom right.
        if (!isFirstOne) {
            val balanceText = header.findViewById<TextView>(R.id.history_balance_label)
            balanceText.visibility = View.GONE

            val headerLayout = header.findViewById<LinearLayout>(R.id.balance_entry_header_layout)
            val layoutParams = headerLayout.getLayoutParams() as LinearLayout.LayoutParams
            layoutParams.setMargins(layoutParams.leftMargin, dpToPx(10f).toInt(), layoutParams.rightMargin, dpToPx(8f).toInt())
            headerLayout.setLayoutParams(layoutParams)
            headerLayout.gravity = Gravity.RIGHT + Gravity.BOTTOM
        }

        tableLayout.addView(header)
        return header;
    }

    /**
     * Russian month names, indexed by Calendar.MONTH, where 0 is January.
     */
    private val monthNames = arrayOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря"
    )

    /**
     * Starts an asynchronous fetch of the card balances. On success, it stores them in
     * UserInfo.clientCards and pushes them into the existing card views through updateCards.
     * Failures and errors are ignored.
     */
    fun refreshBalance(): Boolean {
        Log.d("myLog", "       refreshBalance ")
        var success = false
        TaxiApi.getBDriverBalances(UserInfo.phone, UserInfo.deviceId, object : ICallbackClientCards {
            override fun Success(cards: List<ApiResponseClientCards.CardInfo>) {
                UserInfo.clientCards = cards
                UserInfo.clientCards?.let{
                    updateCards(it)
                }



                Log.d("myLog", "       refreshBalance  end ")
                success = true;
            }

            override fun fail(err: String) {
            }

            override fun error(t: Throwable) {

            }
        })
        return success
    }

    /**
     * Pattern that transaction dates are parsed with in parseDate, using the device's default time
     * zone.
     */
    internal var format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * Reloads the first window of transactions for the selected card and rebuilds the table from
     * scratch. It returns at once when the fragment is not attached to an activity.
     */
    internal fun refreshTransactions() {
        val fragmentActivity = activity ?: return

        curOffsetDays = 0
        TaxiApi.getTransactions(UserInfo.phone, UserInfo.deviceId, currentCardId, 0, curLimitDays, object : ICallbackTransactions {
            override fun Success(transactions: Array<ApiResponseTransactions.ClientTransaction>) {
                // Clears the old rows only once a response has arrived, so the previous list stays
                // visible while the request runs.
                tableLayout.removeAllViews()
                val spacer = View(fragmentActivity)
                // A 1px-wide spacer of SIZE_SPACER_START_Y dp, which is 315dp, pushes the first
                // header and rows down below the card strip.
                spacer.layoutParams = ViewGroup.LayoutParams(1, dpToPx(SIZE_SPACER_START_Y.toFloat()).toInt())
                spacer.isClickable = false
                spacer.isFocusable = false
                tableLayout.addView(spacer)

                Log.d("getTransactions", "OK: " + transactions.size)
                var isFirstHeader = true
                val today = Calendar.getInstance()
                var lastDate: Calendar? = null
                var i = 0
                val buffer = java.util.ArrayList<ClientTransaction>()
                // Walks the transactions in order. A header is added before the first one and
                // whenever the day of month differs from the previous one. Consecutive entries
                // with the same providerId on the same day collect in buffer, and the run becomes
                // one stacked row at its last entry. For A(p1, 5th), B(p1, 5th), C(p2, 5th), D(p2,
                // 4th), the result is a header for the 5th, a stack of A and B, a single row for
                // C, a header for the 4th, and a single row for D.
                while (i < transactions.size) {
                    val curDate = parseDate(transactions[i].date)
                    var nextDate: Calendar? = null
                    if (i + 1 < transactions.size)
                        nextDate = parseDate(transactions[i + 1].date)

                    if (lastDate == null && curDate != null || lastDate!!.get(Calendar.DAY_OF_MONTH) != curDate!!.get(Calendar.DAY_OF_MONTH)) {
                        if (buffer.size > 0) {//buffer = [d1 d1] d2 : d2
                            buffer.add(transactions[i])
                            createBalanceEntryView(buffer)
                            buffer.clear()
                        }
                        createBalanceEntryHeader(isFirstHeader, today, curDate!!)
                        isFirstHeader = false
                    }

                    // Adds the current entry to the run only when a next entry exists with the
                    // same provider and day of month. Otherwise the run ends here, and the entry
                    // is either appended to the run and the stacked row is drawn, or drawn as a
                    // single row.
                    if (i + 1 < transactions.size && transactions[i].providerId == transactions[i + 1].providerId && curDate!!.get(Calendar.DAY_OF_MONTH) == nextDate!!.get(Calendar.DAY_OF_MONTH)) {
                        buffer.add(transactions[i])
                    } else {
                        if (buffer.size > 0) {
                            buffer.add(transactions[i])
                            createBalanceEntryView(buffer)
                            buffer.clear()
                        } else {
                            createBalanceEntryView(transactions[i])
                        }
                    }
                    lastDate = curDate
                    i++
                }
                // Closes the pull-to-refresh header and fades refreshProgress out over 250 through
                // refreshAlphaAnim. The fail and error paths do the same, so the header never
                // stays open.
                mPtrFrameLayout.refreshComplete()
                AnimUtil.animate(ValueAnimator.ofFloat(1.0f, 0.0f), 250, refreshAlphaAnim)
                hideSplashIfLoaded(SplashLoaded.Transactions)

                // Returns to the top so the rebuilt list starts at its newest rows.
                scrollView.smoothScrollTo(0, 0)
            }

            override fun fail(err: String) {
                Log.d("getTransactions", "FAIL: $err")
                AnimUtil.animate(ValueAnimator.ofFloat(1.0f, 0.0f), 250, refreshAlphaAnim)
                hideSplashIfLoaded(SplashLoaded.Transactions)
                mPtrFrameLayout.refreshComplete()
            }

            override fun error(t: Throwable) {
                Log.d("getTransactions", "ERROR: " + t.message)
                AnimUtil.animate(ValueAnimator.ofFloat(1.0f, 0.0f), 250, refreshAlphaAnim)
                hideSplashIfLoaded(SplashLoaded.Transactions)
                mPtrFrameLayout.refreshComplete()
            }
        })
    }


    /**
     * Parses a transaction date with format. It returns null and prints the stack trace when the
     * text does not match "yyyy-MM-dd HH:mm:ss".
     */
    private fun parseDate(dateStr: String): Calendar? {
        try {
            val calendar = Calendar.getInstance()
            calendar.time = format.parse(dateStr)
            return calendar
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * True while an older-transactions request is running. Every callback path resets it, so a
     * failed load can be retried on the next scroll.
     */
    private var loadingOldTransactions = false
    private fun loadOldTransactions() {
        if (loadingOldTransactions)
            return
        Log.d("OldTrans", "loading old transactions")
        loadingOldTransactions = true
        // Moves the window past the days already loaded and widens it by five. Starting from 0 and
        // 7, the calls send 7 and 12, then 12 and 17. The window moves even when the response is
        // empty.
        curOffsetDays = curLimitDays
        curLimitDays += 5;
        Log.d("OldTrans", "loading old transactions for $curOffsetDays $curLimitDays")
        TaxiApi.getTransactions(
            UserInfo.phone,
            UserInfo.deviceId,
            currentCardId,
            curOffsetDays,
            curLimitDays,
            object : ICallbackTransactions {
                // Appends to the existing table with the same grouping as refreshTransactions. It
                // does not clear the table or add a spacer, and every header here is built as a
                // non-first header.
                override fun Success(transactions: Array<ApiResponseTransactions.ClientTransaction>) {
                    Log.d("getTransactions", "add old ones OK: " + transactions.size)
                    if (transactions.isNotEmpty()) {
                        var i = 0
                        var lastDate: Calendar? = null
                        val today = Calendar.getInstance()
                        val buffer = java.util.ArrayList<ClientTransaction>()
                        while (i < transactions.size) {
                            val curDate = parseDate(transactions[i].date)
                            var nextDate: Calendar? = null
                            if (i + 1 < transactions.size)
                                nextDate = parseDate(transactions[i + 1].date)

                            if (lastDate == null && curDate != null || lastDate!!.get(Calendar.DAY_OF_MONTH) != curDate!!.get(Calendar.DAY_OF_MONTH)) {
                                if (buffer.size > 0) {//buffer = [d1 d1] d2 : d2
                                    buffer.add(transactions[i])
                                    createBalanceEntryView(buffer)
                                    buffer.clear()
                                }
                                createBalanceEntryHeader(false, today, curDate!!)
                            }

                            if (i + 1 < transactions.size && transactions[i].providerId == transactions[i + 1].providerId && curDate!!.get(Calendar.DAY_OF_MONTH) == nextDate!!.get(Calendar.DAY_OF_MONTH)) {
                                buffer.add(transactions[i])
                            } else {
                                if (buffer.size > 0) {
                                    buffer.add(transactions[i])
                                    createBalanceEntryView(buffer)
                                    buffer.clear()
                                } else {
                                    createBalanceEntryView(transactions[i])
                                }
                            }
                            lastDate = curDate
                            i++
                        }
                    }
                    loadingOldTransactions = false
                }

                override fun fail(err: String) {
                    Log.d("getTransactions", "FAIL: " + err)
                    loadingOldTransactions = false
                }

                override fun error(t: Throwable) {
                    Log.d("getTransactions", "ERROR: " + t.message)
                    loadingOldTransactions = false
                }
            })
    }

    /**
     * Switches to another card. It resets the day window to its first 7 days and reloads that
     * card's transactions.
     */
    internal fun setCurrentCardId(idx: Int) {
        curCardIdx = idx
        curLimitDays = 7
        refreshTransactions()
        Log.d("CardID", "card changed to idx = " + curCardIdx);
    }

    /**
     * Fetches the card balances and stores them in UserInfo.clientCards, then drives the screen
     * from UserInfo.clientInfo. Fetch failures and errors are ignored. Passing false skips
     * rebuilding the cards and transactions but still runs the location, start-screen and Intercom
     * steps.
     */
    fun initData(shouldUpdateClientInfo: Boolean = true) {
        TaxiApi.getBDriverBalances(UserInfo.phone, UserInfo.deviceId, object : ICallbackClientCards {
            override fun Success(cards: List<ApiResponseClientCards.CardInfo>) {

                    UserInfo.clientCards = cards
                    val clientInfo = UserInfo.clientInfo
                    if(clientInfo != null) {
                        if (shouldUpdateClientInfo) {
                            updateDataWithClientInfo(clientInfo)
                        }
                        observeUserLocation()
                        // The start URL opens in ReferalActivity only when the screen was opened
                        // for "startWork" and the URL has not been shown before. The flag is
                        // stored in UserInfo, so the URL is shown once.
                        if("startWork".equals(openScreen) && !UserInfo.isStarterUrlShown ){
                            UserInfo.isStarterUrlShown = true
                            var intent = Intent(activity, ReferalActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            intent.putExtra("LOADING_URL",UserInfo.clientInfo!!.startUrl)
                            activity?.startActivity(intent)

                        }
                        val phone = UserInfo.clientInfo?.phone
                        // The client is registered with Intercom under the phone number only when
                        // showIntercom is "1". Any exception from registration is swallowed.
                        // Otherwise the Intercom session is logged out.
                        if(phone != null && UserInfo.clientInfo?.showIntercom == "1") {
                            val registration: Registration = Registration.create().withUserId(phone)
                            try {
                                Intercom.client().registerIdentifiedUser(registration)
                            }catch (e:Exception){}
                        }else{
                            Intercom.client().logout()
                        }
                    }else{
                        // Without client info, the out-of-Baranka screen replaces this content.
                        pushFragment(outOfBarankaScreen)
                        outOfBarankaScreen.show()
                    }
            }

            override fun fail(err: String) {
            }

            override fun error(t: Throwable) {
            }
        })

    }

    /**
     * Fills the drawer header with the client's name and clears the id line. An empty card list
     * pushes the out-of-Baranka screen and locks the drawer closed. Otherwise the cards are built
     * at the position MainActivity kept, and the transactions are reloaded. A null card list skips
     * card creation but still reloads the transactions.
     */
    private fun updateDataWithClientInfo(clientInfo: ApiResponseClientInfo.ClientInfo) {
        navName?.text = clientInfo.firstName + " " + clientInfo.lastName
        navId?.text=""
        hideSplashIfLoaded(SplashLoaded.ClientInfo)
        if (UserInfo.clientCards != null && UserInfo.clientCards!!.size === 0) {
            pushFragment(outOfBarankaScreen)
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            UserInfo.clientCards?.let { createCards(it, MainActivity.currentCardsIndexInStartScreen) }
            refreshTransactions()
        }


    }

    /**
     * Refreshes existing card views in place, pairing views and cards by index. Only the first
     * min(views, cards) pairs are updated. No views are added or removed, so createCards must have
     * run for anything to change.
     */
    private fun updateCards(cards: List<CardInfo>) {
        cardViews?.let {
            if (it.size != 0) {
                val maxIndex = Math.min(it.size, cards.size)
                for (i in 0 until maxIndex) {
                    it[i].update(cards[i])
                }
            }
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createCards(cards: List<CardInfo>, startCardPosition: Int) {
        Log.d("myLog\u00a0fragment","createCards startCardPosition "+startCardPosition)
        activity?.let{
            val display = (it.getSystemService(Context.WINDOW_SERVICE) as WindowManager).getDefaultDisplay()
            val size = Point()
            display.getSize(size)
            val numberOfCards = cards.size
            val widthScreen = size.x
            val paddingPhone = dpToPx(20f).toInt()

            val widthCard = widthScreen - paddingPhone * 2

            val marginBetweenCards = dpToPx(10f).toInt()
            val widthCardWithMargin = widthCard + marginBetweenCards

            val widthAllCards = widthCardWithMargin * cards.size + 2 * paddingPhone

            var currentCard = 0
            // Only a nonzero start position switches the selected card, which also reloads that
            // card's transactions.
            if (currentCard != startCardPosition) {
                currentCard = startCardPosition
                setCurrentCardId(currentCard)
            }
            // -1 marks "not measured": the posted scroll measures the new cards once they are laid
            // out, and the touch listener measures them on its first touch.
            var sizeScrollCard = -1

            scrollCards.post(object :Runnable{
                override fun run() {
                    if (sizeScrollCard == -1) {
                        // After layout, the strip's scroll extent is the content width minus the
                        // screen width. The last card scrolls to that extent, and other cards to
                        // startCardPosition · widthCard.
                        sizeScrollCard = scrollCards.getChildAt(0).getMeasuredWidth() - widthScreen
                    }
                    scrollCards.smoothScrollTo(
                        if (startCardPosition == numberOfCards - 1) sizeScrollCard else startCardPosition * widthCard,
                        0
                    )
                }

            })
            // The touch listener gets its own Ref holders, filled with the values at this point:
            // sizeScrollCard is still -1 and currentCard is the start position. Later changes to
            // the locals are not shared with it.
            scrollCards.setOnTouchListener(CardsTouchListener(this,Ref.IntRef().apply { element = sizeScrollCard },widthScreen,Ref.ObjectRef<Point>().apply { element = size },paddingPhone,widthCard,widthAllCards,Ref.IntRef().apply { element = currentCard },numberOfCards))

            // The card list is reused across calls. Old card views and their layouts are dropped
            // before the new ones are added, so a second call never duplicates cards.
            if (cardViews == null)
                cardViews = java.util.ArrayList(cards.size)
            else {
                cardViews!!.clear()
                layoutCards.removeAllViews()
            }

            for (i in cards.indices) {
                val cardsLayoutInflater = LayoutInflater.from(it)
                val cardLayout = cardsLayoutInflater.inflate(R.layout.header_cards, layoutCards, false)
                // Each card view is given a callback that reports a card id to
                // refreshAndUpdateCards.
                cardViews!!.add(CardViews(cardLayout, cards[i], widthCard, i, cards.size){refreshAndUpdateCards(it)})
                layoutCards.addView(cardLayout)
            }

        }
    }


    /**
     * Notifies the shared view model about the card, then re-fetches all balances so the card
     * views show fresh values.
     */
    private fun refreshAndUpdateCards(cardId: String){
        mainViewModel?.updateCard(cardId)
        refreshBalance()
    }

    /**
     * Park data is requested only while UserInfo has no customerId. The result goes to
     * ClientParksCallback.
     */
    private fun getClientParks() {
        if (UserInfo.customerId == null) {
            TaxiApi.getClientParks(UserInfo.phone, UserInfo.deviceId, false, ClientParksCallback())
        }
    }

    /**
     * Showing, hiding and the visibility check all act on the root main_screen layout.
     */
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
     * Copies the animator's Float value into the refresh indicator's alpha. It is used for the 1
     * to 0 fade after each transaction load.
     */
    private val refreshAlphaAnim = ValueAnimator.AnimatorUpdateListener { animation ->
        refreshProgress.alpha = animation.animatedValue as Float
    }

    private fun hideSplashIfLoaded(loaded: SplashLoaded) {
    }

    /**
     * One row of a stacked entry's list: its "HH:mm" time and its formatted sum, as shown by
     * TimeSumAdapter.
     */
    internal inner class TimeSumData(var time: String, var sum: String)

    companion object {
        /**
         * Height in dp of the spacer placed above the transaction list in refreshTransactions.
         */
        private var SIZE_SPACER_START_Y = 315
    }

    /**
     * Which of the two loads has finished, as reported to hideSplashIfLoaded.
     */
    private enum class SplashLoaded {
        Transactions, ClientInfo
    }
}
