/*
 * Hosts the app's main screen: construction starts the client-info and app-pages requests, and the
 * server's page list then fills the navigation drawer and picks the first screen to show. Screens
 * are fragments swapped into main_fragment_layout, while the taxi screen is a separate view object
 * shown or hidden over that container; menu choices for other pages start other activities
 * instead. Routing state lives outside the instance, in GlobalData.changeAppState and lastAppState
 * and in the companion's static instance reference, so other classes can switch screens through
 * the companion while an activity exists. The drawer is built once, by whichever of onCreate or
 * the pages callback finds the other's precondition already met. Order pushes arrive as string
 * extras and are parsed into taxi order objects passed to the taxi screen.
 */
package cards.baranka.presentation.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import cards.CustomMenuController
import cards.baranka.R
import cards.baranka.data.GlobalData
import cards.baranka.data.callbacks.ICallbackClientInfo
import cards.baranka.data.callbacks.ICallbackGetAppPages
import cards.baranka.data.dataModels.ApiResponseClientInfo
import cards.baranka.data.dataModels.ApiResponseGetAppPages
import cards.baranka.data.dataModels.MenuItemMapTitleType
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.framework.arch.handleError
import cards.baranka.framework.arch.showSystemMessage
import cards.baranka.jumper.JumperActivity
import cards.baranka.presentation.screens.AboutScreen
import cards.baranka.presentation.screens.MoneyErrorScreen
import cards.baranka.presentation.screens.MoneyGetScreen
import cards.baranka.presentation.screens.MoneyLoaderScreen
import cards.baranka.presentation.screens.MoneyResultScreen
import cards.baranka.presentation.screens.MoneyTakeScreen
import cards.baranka.presentation.screens.NewsScreen
import cards.baranka.presentation.screens.RequisitesScreenNew
import cards.baranka.presentation.screens.RulesScreen
import cards.baranka.presentation.screens.Screen
import cards.baranka.presentation.screens.StartScreen
import cards.baranka.presentation.screens.main.MainScreen
import cards.baranka.presentation.screens.taxi.ClientCancelOrder
import cards.baranka.presentation.screens.taxi.Order
import cards.baranka.presentation.screens.taxi.OrderAddress
import cards.baranka.presentation.screens.taxi.PriceType
import cards.baranka.presentation.screens.taxi.RejectOrder
import cards.baranka.presentation.screens.taxi.TaxiScreen
import cards.baranka.presentation.screens.tickets.ClientTicketsActivity
import cards.baranka.presentation.utils.AppState
import com.facebook.FacebookSdk
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import io.intercom.android.sdk.Intercom
import java.math.BigDecimal
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import kotlin.jvm.JvmStatic
import org.greenrobot.eventbus.EventBus

/**
 * Also serves as the drawer's menu-selection and open/close listener, and as the receiver of
 * runtime-permission results.
 */
class MainActivity :
        AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        DrawerLayout.DrawerListener, ActivityCompat.OnRequestPermissionsResultCallback {

    companion object {
        /**
         * Request codes for permission and activity-result calls; of these, only
         * REQUEST_GEOLOCATION_PERMISSION_CODE and REQUEST_LOCATION_SETTINGS are handled in this
         * class.
         */
        const val REQUEST_CAMERA = 3
        const val REQUEST_CAMERA_PERMISSION_CODE = 3
        const val LOCATION_PERMISSION_CODE = 2
        const val SELECT_SINGLE_GALLERY_IMAGE_REQUEST = 4
        const val SELECT_MULTIPLY_GALLERY_IMAGES_REQUEST = 5
        const val REQUEST_GEOLOCATION_PERMISSION_CODE = 21
        const val REQUEST_LOCATION_SETTINGS = 6
        const val REQUEST_PHONE_CALL = 17
        const val PHONE_CALL = 18

        /**
         * Card id handed to the money-in and money-out screens when createFragment builds them.
         */
        @JvmStatic
        var currentCardsIdInScreen = ""
        @JvmStatic
        var currentCardsIndexInStartScreen = 0
        /**
         * Extra keys and TYPE values of an order push, read by handleOrderBundle; every value is
         * expected as a string.
         */
        const val ORDER_FROM_ADDRESS = "FROM"
        const val ORDER_TO_ADDRESS = "TO"
        const val ORDER_FIX_PRICE = "FIX_PRICE"
        const val ORDER_CLIENT_NUMBER = "CLIENT_PHONE"
        const val ORDER_ID = "ID"
        const val ORDER_TIMESTAMP = "TIMESTAMP"
        const val ORDER_TYPE = "TYPE"
        const val ORDER_PRICE_TYPE = "ORDER_PRICE_TYPE"
        const val ORDER_TYPE_NEW_ORDER = "NEW_ORDER"
        const val ORDER_TYPE_NEW_ORDER_CANCELLED = "CANCELED"
        const val ORDER_TYPE_NEW_ORDER_REJECT = "NEW_ORDER_REJECT"
        private const val TAG = "MAIN_ACTIVITY"

        /**
         * Written only by setAppStateTaxi in this class; routing here reads
         * GlobalData.changeAppState instead.
         */
        var state: AppState = AppState.None
        /**
         * Set in onCreate and cleared in onDestroy, so the static helpers below do nothing while
         * no activity is alive.
         */
        var instance: MainActivity? = null

        /**
         * Lets code without an activity reference switch screens; with no live instance the call
         * is silently dropped.
         */
        @JvmStatic
        fun setAppState(newState: AppState) {
            instance?.setFragment(newState)
        }

        /**
         * The argument is only checked for null; a non-null value records Taxi as the current
         * state and shows the live activity's taxi screen.
         */
        @JvmStatic
        fun setAppStateTaxi(fragment: TaxiScreen?) {
            if (fragment != null) {
                GlobalData.changeAppState = AppState.Taxi
                state = AppState.Taxi
                instance?.taxiScreen?.show()
            }
        }

        @JvmStatic
        fun backToMainScreen() {
            instance?.setFragment(AppState.Main)
        }
    }

    /**
     * Created on first use, which in onCreate is the init call that attaches it to the fragment
     * container.
     */
    private val taxiScreen by lazy { TaxiScreen(this) }


    /**
     * Last state shown through setFragment or createFragment; used only to skip re-showing Start
     * when Start is already current.
     */
    private var currentState: AppState = AppState.None
    /**
     * Maps drawer item titles to pages; assigned by createNavigationDrawerMenu, which runs before
     * any menu item can be selected.
     */
    private lateinit var menu_map: Map<String, AppPage>
    private var selectedDrawerMenuItemID: Int? = null
    private var isGetAppPagesFromServer = false

    /**
     * No-op by default; callers set these before asking for location permission or settings, and
     * the result handlers below invoke one of each pair.
     */
    var onFailureGeolocationPermission: () -> Unit = {}
    var onSuccessGeolocationPermission: () -> Unit = {}
    var onFailureLocationSettings: () -> Unit = {}
    var onSuccessLocationSettings: () -> Unit = {}
    /**
     * Page picked in the drawer, held until onDrawerClosed acts on it; NONE means nothing to do.
     */
    private var selectedDrawerMenuItemAppPage = AppPage.NONE
    /**
     * Stays NONE until the pages request succeeds.
     */
    private var topMenuItemAppPage = AppPage.NONE

    /**
     * Fetches the page list for the drawer and the start screen. On success it publishes the
     * pages, sets the flag startFragment waits on and, if the layout already exists, builds the
     * drawer; a null result changes nothing.
     */
    fun getAppPagesFromServer(){
        TaxiApi.getAppPages(object : ICallbackGetAppPages {
            override fun Success(pages: ApiResponseGetAppPages.Pages?) {
                pages?.let {
                    UserInfo.appPages = pages
                    // The first page returned decides which screen startFragment opens on a cold
                    // start; with no pages it opens none.
                    topMenuItemAppPage = AppPage.getAppPageByType(pages.pages?.firstOrNull()?.type)
                    isGetAppPagesFromServer = true
                    // The callback may come before or after onCreate; when it comes first the
                    // drawer is left to onCreate.
                    if(!isInitializeNavDrawer && isSetContentView){
                        Log.d(
                                "myLog",
                                " if (!isInitializeNavDrawer && isSetContentView) "
                        )
                        initializeNavDrawer()
                    }
                }
            }

            // Server-side failures only show a message; nothing is retried here.
            override fun fail(error: String) {
                showSystemMessage(error)
            }

            override fun error(t: Throwable) {
                handleError(t)
                t.printStackTrace()
            }
        })
    }

    /**
     * Together these flags arbitrate between the network callbacks and onCreate so
     * initializeNavDrawer runs once and only after setContentView.
     */
    private var isInitializeNavDrawer = false
    private var isSetContentView = false
    private var isUserInfoClientInfoUpdate = false

    /**
     * Runs at construction, before onCreate, so both requests start as early as possible; the
     * client-info request uses UserInfo.deviceId as it stands before onCreate assigns it.
     */
    init {
        Log.d(TAG, "init")
        // A successful reply only stores the info and sets the flag onCreate checks; it does not
        // build the drawer itself.
        TaxiApi.getClientInfo(UserInfo.phone, UserInfo.deviceId, object : ICallbackClientInfo {
            override fun Success(clientInfo: ApiResponseClientInfo.ClientInfo) {
                UserInfo.clientInfo = clientInfo
                isUserInfoClientInfoUpdate = true
            }

            override fun fail(error: String) {
                showSystemMessage(error)
            }

            override fun error(throwable: Throwable) {
                handleError(throwable)
                throwable.printStackTrace()
            }
        })
        getAppPagesFromServer()
    }

    /**
     * The layout must be set before any findViewById call, and the flag marks that for the pages
     * callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        isSetContentView = true
        // Builds the drawer here only if client info has already arrived; otherwise the pages
        // callback may do it once it finds the layout set.
        if (!isInitializeNavDrawer && isUserInfoClientInfoUpdate) {
            initializeNavDrawer()
        }
        instance = this
        printKeyHash()


        UserInfo.deviceId = Settings.Secure.getString(
                contentResolver,
                Settings.Secure.ANDROID_ID
        )

        //Уведомление на главной
        if (intent.extras != null) {
            val data = intent.extras
            // A push can ask for the news screen with the string "1" under OPEN_NEWS; any other
            // value or a missing key yields false.
            GlobalData.START_NEWS_FROM_NOTIFICATION = data!!.getString("OPEN_NEWS", "0") == "1"
        }
        // A launching intent may also ask via a boolean extra; onResume consumes the flag and
        // opens news.
        if (!GlobalData.START_NEWS_FROM_NOTIFICATION) {
            GlobalData.START_NEWS_FROM_NOTIFICATION =
                    intent.getBooleanExtra("EXTRA_START_NEWS", false)
        }
        // The taxi screen draws into the same container the fragments replace, which is why
        // createFragment hides it for other states.
        taxiScreen.init(findViewById(R.id.main_fragment_layout))

        // A restored state bundle goes through the same parser as push extras; without a TYPE key
        // the parser only logs and returns.
        if (savedInstanceState != null) {
            handleOrderBundle(savedInstanceState)
        }
        intent?.extras?.let { handleOrderBundle(it) }
    }

    /**
     * Adds one menu item per server page and records its title-to-page mapping. Titles are the
     * lookup key, so two pages with the same title share the later page's entry and a null title
     * maps under the empty string.
     */
    private fun createNavigationDrawerMenu(){
        val pages = UserInfo.appPages?.pages
        // Cleared at once, so the map starts empty; it shadows the field until assigned to it at
        // the end.
        val menu_map = mutableMapOf("" to AppPage.NONE)
        menu_map.clear()

       if(pages!=null){
           val navigationView = findViewById<NavigationView>(R.id.nav_view)
           val menu = navigationView.menu
           for (page in pages) {
               Log.d("myLog\u00a0appPage", "page = $page")
               menu.add(page.title).setIcon(AppPage.getMenuIconIndexByType(page.type))
               menu_map[page.title ?: ""] = AppPage.getAppPageByType(page.type)
           }
       }else{
           // With no pages yet, it requests them again and publishes an empty map for now.
           getAppPagesFromServer()
       }
        UserInfo.menuItemMapTitleType = MenuItemMapTitleType(menu_map)
        this.menu_map = menu_map
    }

    /**
     * Picks what to show on each resume: a pending news request wins, then the last recorded
     * state, and only when neither exists does startFragment choose from the server pages.
     */
    override fun onResume() {
        super.onResume()
        taxiScreen.onResume()
        // Paired with the unregister in onPause so the taxi screen is registered for events only
        // while the activity is in the foreground.
        EventBus.getDefault().register(taxiScreen)
        if (GlobalData.START_NEWS_FROM_NOTIFICATION) {
            Log.d("myLog fragment", "GlobalData.START_NEWS_FROM_NOTIFICATION")

            // Cleared before switching so a later resume does not open news again.
            GlobalData.START_NEWS_FROM_NOTIFICATION = false
            setFragment(AppState.News)
        } else {
            if (GlobalData.changeAppState != null && GlobalData.changeAppState != AppState.None) {
                Log.d("myLog fragment", "else else GlobalData.changeAppState "+GlobalData.changeAppState)
                setFragment(GlobalData.changeAppState)
            } else {
                Log.d("myLog fragment", "else if GlobalData.changeAppState "+GlobalData.changeAppState)
                startFragment()
            }
        }
        //Показать экран такси при заказе
        if (intent != null && intent.extras != null) {
            // Removing TYPE after switching keeps later resumes from reopening the taxi screen for
            // the same push.
            if (intent.extras!!.getString("TYPE") == ORDER_TYPE_NEW_ORDER) {
                setFragment(AppState.Taxi)
                if (intent != null) {
                    intent.removeExtra("TYPE")
                }
            }
        }
    }

     /**
      * Shows the screen or activity for the first server page. Until the pages request succeeds it
      * re-posts itself every 100 ms on the current thread's looper, so it keeps polling for as
      * long as the flag stays false.
      */
     private fun startFragment() {
         Log.d("myLog fragment", "else if isGetAppPagesFromServer "+isGetAppPagesFromServer)
          if(isGetAppPagesFromServer){

              // Same page-to-destination mapping as onDrawerClosed; NONE shows nothing.
              when (topMenuItemAppPage) {
                  AppPage.DASHBOARD -> {
                      setFragment(AppState.Start)
                  }
                  AppPage.BALANCES -> {
                      setFragment(AppState.Main)
                  }

                  AppPage.TAXIMETER -> {
                      setFragment(AppState.Taxi)
                  }

                  AppPage.REQUISITES -> {
                      setFragment(AppState.Requisites)
                  }
                  AppPage.START_WORK -> {
                      showStartWorkScreen()
                  }
                  AppPage.REFER_FRIEND -> {
                      startNewActivity(ReferralActivity::class.java)
                  }
                  AppPage.CASHBOX -> {
                      startNewActivity(OnlineCashActivity::class.java)
                  }
                  AppPage.WITHDRAWALS -> {
                      startNewActivity(ClientTicketsActivity::class.java)
                  }
                  AppPage.CONTACTS -> {
                      startNewActivity(ContactsActivity::class.java)
                  }
                  AppPage.JUMPER -> {
                      startNewActivity(JumperActivity::class.java)
                  }
                  AppPage.NEWS -> {
                      setFragment(AppState.News)
                  }
                  AppPage.REFERAL_BONUSES -> {
                      startNewActivity(ReferralProgramActivity::class.java)
                  }
                  AppPage.NONE -> {
                  }
              }
          }else{
              Log.d("myLog fragment", "else if handler.postDelayed isGetAppPagesFromServer "+isGetAppPagesFromServer)
              val handler = Handler()
              handler.postDelayed({ startFragment() }, 100)
          }
    }

    override fun onPause() {
        Log.d(TAG, "onPause")
        super.onPause()
        taxiScreen.onPause()
        // Matches the register in onResume.
        EventBus.getDefault().unregister(taxiScreen)
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        super.onDestroy()
        // Cleared before the taxi screen is torn down so static callers stop reaching this
        // activity.
        instance = null
        taxiScreen.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        Log.i(TAG, "onNewIntent " + intent?.extras)
        super.onNewIntent(intent)
        // onResume reads the order push's TYPE from the activity's intent to show the taxi screen.
        setIntent(intent)

        // A push delivered to the running activity is parsed the same way as one that launched it.
        if (intent?.extras != null) handleOrderBundle(intent.extras!!)
    }

    /**
     * Turns push extras into a taxi order event. Every extra is read with getString, so a
     * non-string value becomes "". getValue, toLong, BigDecimal, Gson and valueOf all throw on a
     * missing or malformed field, and nothing here catches them.
     */
    private fun handleOrderBundle(extras: Bundle) {
        val data: Map<String, String> = extras.keySet().associateWith { extras.getString(it) ?: "" }
        // Bundles without TYPE, such as most saved states, are ignored.
        if (!data.containsKey(ORDER_TYPE)) {
            Log.e(TAG, "not found TYPE in data $data")
            return
        }

        when (data[ORDER_TYPE]) {
            ORDER_TYPE_NEW_ORDER_CANCELLED -> {
                // A cancel push needs only ID; "42" gives ClientCancelOrder(id = 42).
                val order = ClientCancelOrder(
                    id = data.getValue(ORDER_ID).toLong()
                )
                taxiScreen.onCancelByUserOrder(order)
            }
            ORDER_TYPE_NEW_ORDER -> {
                // Addresses arrive as JSON strings parsed into OrderAddress; TIMESTAMP is epoch
                // milliseconds and, when absent, the current time is used; ORDER_PRICE_TYPE must
                // name a PriceType constant exactly.
                val order =
                    Order(
                        id = data.getValue(ORDER_ID).toLong(),
                        fromAddress = Gson().fromJson(data.getValue(ORDER_FROM_ADDRESS), OrderAddress::class.java),
                        toAddress = Gson().fromJson(data.getValue(ORDER_TO_ADDRESS), OrderAddress::class.java),
                        price = BigDecimal(data.getValue(ORDER_FIX_PRICE)),
                        clientNumber = data.getValue(ORDER_CLIENT_NUMBER)
                            ,
                            appearedAt = data[ORDER_TIMESTAMP]?.let { Date(it.toLong()) } ?: Date()
                            ,
                            priceType = PriceType.valueOf(data.getValue(ORDER_PRICE_TYPE))
                    )
                taxiScreen.onNewOrder(order)
            }
            ORDER_TYPE_NEW_ORDER_REJECT -> {
                // A reject push, like a cancel, carries only the order id.
                val order =
                    RejectOrder(
                        id = data.getValue(ORDER_ID).toLong()
                    )
                taxiScreen.onRejectOrder(order)
            }
            else -> {
                Log.e(TAG, "unknown order type " + data[ORDER_TYPE])
            }
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Empty arrays, as from an interrupted request, invoke neither callback.
        if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
            when (requestCode) {
                REQUEST_GEOLOCATION_PERMISSION_CODE -> {
                    // Looks up ACCESS_FINE_LOCATION's position in permissions with binarySearch
                    // and reads the grant result at that position to choose the success or failure
                    // callback.
                    if (grantResults[permissions.binarySearch(Manifest.permission.ACCESS_FINE_LOCATION)] == PackageManager.PERMISSION_GRANTED) onSuccessGeolocationPermission.invoke() else onFailureGeolocationPermission.invoke()
                }
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_LOCATION_SETTINGS -> {
                // Any result other than RESULT_OK, including the user backing out, counts as
                // failure.
                if (resultCode == RESULT_OK) onSuccessLocationSettings.invoke() else onFailureLocationSettings.invoke()
            }
        }
    }

    /**
     * Works because setFragment tags each fragment with its simple class name; returns null when
     * no MainScreen is in the manager.
     */
    fun getMainScreen(): MainScreen? {
        return supportFragmentManager.findFragmentByTag(MainScreen::class.java.simpleName) as? MainScreen
    }

    /**
     * Logs a Base64 SHA digest of each signing certificate, with Facebook SDK debug logging turned
     * on; lookup failures are only printed.
     */
    private fun printKeyHash() {
        FacebookSdk.setIsDebugEnabled(true)
        try {
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            for (signature in info.signatures) {
                val md: MessageDigest = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                Log.d(
                        "TAG",
                        "KeyHash: " + Base64.encodeToString(
                                md.digest(),
                                Base64.DEFAULT
                        ) + " class " + this.javaClass.canonicalName
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
    }

    /** Метод скрывающий клавиатуру  */
    protected fun hideKeyboard() {
        // Any exception is swallowed, so the call never fails for the caller.
        try {
            val imm: InputMethodManager =
                    getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
                            ?: return
            var view: View? = currentFocus
            // With nothing focused, a fresh view stands in; its window token is null because it is
            // not attached to a window.
            if (view == null) {
                view = View(this)
            }
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (ignored: Exception) {

        }
    }

    /**
     * Sets up the drawer once: listeners, look, lock mode, server menu items and header buttons.
     * The closing flag is what stops the pages callback and onCreate from repeating it.
     */
    protected fun initializeNavDrawer() {
        Log.d("myLog", " initializeNavDrawer ")
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        // A null tint list keeps each menu icon's own colors.
        navigationView.itemIconTintList = null
        val menu = navigationView.menu
        val headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        CustomMenuController.ControlMenu(menu)
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(this)
        // Locked closed means swiping cannot open it; openNavDrawer opens it programmatically.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).setScrimColor(Color.parseColor("#D9FFFFFF"))
        // Needs the listener set above; selections look items up in the map this builds.
        createNavigationDrawerMenu()
        val change_user: TextView = headerView.findViewById(R.id.nav_change_user)
        // Logs out of the server, local user data and Intercom, then replaces this activity with
        // the welcome screen.
        change_user.setOnClickListener {
            TaxiApi.userLogout()
            UserInfo.clear()
            Intercom.client().logout()
            hideKeyboard()
            val intent = Intent(this@MainActivity, WelcomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            startActivity(intent)
            finish()
        }
        val button_menu_close: ImageButton = headerView.findViewById(R.id.button_menu_close)
        button_menu_close.setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        }
        val metrics = resources.displayMetrics
        // Header is shrunk when density times heightPixels is under 2000: density 2.0 with 960 px
        // gives 1920 and shrinks it, density 3.0 with 1920 px gives 5760 and does not.
        if (metrics.density * metrics.heightPixels < 2000) {
            downscaleNavHeader(metrics)
        }

        isInitializeNavDrawer = true
    }

    /**
     * Sets the id label and id top margins to 30 and 50 dp and the header background height to 130
     * dp, converting dp to pixels by density and truncating; at density 2.0 that is 60, 100 and
     * 260 px.
     */
    private fun downscaleNavHeader(metrics: DisplayMetrics) {
        val headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        val background: RelativeLayout = headerView.findViewById(R.id.nav_header_background)
        val name: TextView = headerView.findViewById(R.id.nav_data_name)
        val id_title: TextView = headerView.findViewById(R.id.nav_id_label)
        val id: TextView = headerView.findViewById(R.id.nav_data_id)
        val change: TextView = headerView.findViewById(R.id.nav_change_user)
        val nameLayoutParams: ViewGroup.MarginLayoutParams = name.layoutParams as ViewGroup.MarginLayoutParams
        val id_title_layoutParams: ViewGroup.MarginLayoutParams = id_title.layoutParams as ViewGroup.MarginLayoutParams
        id_title_layoutParams.setMargins(id_title_layoutParams.leftMargin, (30 * metrics.density).toInt(), id_title_layoutParams.rightMargin, id_title_layoutParams.bottomMargin )
        id_title.layoutParams = id_title_layoutParams
        val id_layoutParams: ViewGroup.MarginLayoutParams = id.layoutParams as ViewGroup.MarginLayoutParams
        id_layoutParams.setMargins(id_layoutParams.leftMargin, (50 * metrics.density).toInt(), id_layoutParams.rightMargin, id_layoutParams.bottomMargin )
        id.layoutParams = id_layoutParams
        //Back size
        val backgroundLayoutParams: ViewGroup.LayoutParams = background.layoutParams
        backgroundLayoutParams.height = (130 * metrics.density).toInt()
        background.layoutParams = backgroundLayoutParams
    }


    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        selectedDrawerMenuItemID = menuItem.itemId
        // Only records the choice; the switch happens in onDrawerClosed, after the drawer has
        // finished closing. Unknown titles map to NONE.
        selectedDrawerMenuItemAppPage = menu_map[menuItem.title] ?: AppPage.NONE
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        // Returning false leaves the item not shown as selected.
        return false
    }


    fun openNavDrawer() {
        findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
    }


    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {
    }

    override fun onDrawerClosed(drawerView: View) {
        // Closing without a selection, such as via the header's close button, does nothing.
        if (selectedDrawerMenuItemAppPage == AppPage.NONE) return
        when (selectedDrawerMenuItemAppPage) {
            AppPage.DASHBOARD -> {
                setFragment(AppState.Start)
            }
            AppPage.BALANCES -> {
                setFragment(AppState.Main)
            }

            AppPage.TAXIMETER -> {
                setFragment(AppState.Taxi)
            }

            AppPage.REQUISITES -> {
                setFragment(AppState.Requisites)
            }
            AppPage.START_WORK -> {
                showStartWorkScreen()
            }
            AppPage.REFER_FRIEND -> {
                startNewActivity(ReferralActivity::class.java)
            }
            AppPage.CASHBOX -> {
                startNewActivity(OnlineCashActivity::class.java)
            }
            AppPage.WITHDRAWALS -> {
                startNewActivity(ClientTicketsActivity::class.java)
            }
            AppPage.CONTACTS -> {
                startNewActivity(ContactsActivity::class.java)
            }
            AppPage.JUMPER -> {
                startNewActivity(JumperActivity::class.java)
            }
            AppPage.NEWS -> {
                setFragment(AppState.News)
            }

            AppPage.REFERAL_BONUSES -> {
                startNewActivity(ReferralProgramActivity::class.java)
            }

            else -> return
        }
        // Reset after acting so the next close without a selection does nothing.
        selectedDrawerMenuItemAppPage = AppPage.NONE
        selectedDrawerMenuItemID = null


    }

    override fun onDrawerStateChanged(newState: Int) {}
    /**
     * Opens another activity with no transition animation.
     */
    private fun startNewActivity(cls: Class<*>) {
        val intent = Intent(this@MainActivity, cls)
        // CLEAR_TOP brings back an existing instance of the target from the back stack, finishing
        // the activities above it, instead of stacking another copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * Without client info it falls back to the main screen and reloads its data; with it, it opens
     * the URL of the first START_WORK page in ReferalActivity.
     */
    private fun showStartWorkScreen() {
       val clientInfo =  UserInfo.clientInfo
        if(clientInfo==null) {
            var mainFragment =
                    supportFragmentManager.findFragmentByTag(MainScreen::class.java.simpleName) as? MainScreen

            // An existing MainScreen is reused; otherwise one is built and shown first.
            if (mainFragment==null) {
                mainFragment = createFragment(AppState.Main) as MainScreen
                setFragment(mainFragment)
            }
            mainFragment.initData(false)

        }else {
            UserInfo.appPages?.pages?.also {

                it.size
                for (page in it) {
                    // The first START_WORK page ends the search even when it has no URL, in which
                    // case nothing opens.
                    if (page.type == AppPage.START_WORK.type) {
                        var startUrl: String? = null
                        if (page.data != null) startUrl = page.data?.url
                        startUrl?.also {
                            Log.d("myLog", "startUrl $startUrl")
                            val intent = Intent(this@MainActivity, ReferalActivity::class.java)
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                            intent.putExtra("LOADING_URL", startUrl)
                            startActivity(intent)
                        }
                        break
                    }
                }
            }
        }
    }


    /**
     * Shows the screen for a state and records navigation history. States with no fragment, Taxi
     * among them, return null from createFragment and leave the history untouched here.
     */
    fun setFragment(newState: AppState) {
        // Reset on every screen switch.
        GlobalData.activityCreatingCount = 0
        // Asking for Start while Start is current is ignored so it is not rebuilt.
        if (currentState == newState && newState == AppState.Start) return
        val fragment = createFragment(newState)
        if (fragment != null) {
            currentState = newState
            // The previous state becomes the back target, Start when none is recorded. Going Start
            // then News gives lastAppState Start and changeAppState News; Main then News gives
            // lastAppState Main.
            GlobalData.lastAppState = if (GlobalData.changeAppState==null){
                AppState.Start
            }else{
                GlobalData.changeAppState
            }
            if(newState==AppState.Start) {
                GlobalData.lastAppState = AppState.Start
            }
            // Both branches store newState.
            GlobalData.changeAppState =  if(newState==AppState.Start) {
                AppState.Start
            }else{
                newState
            }
            setFragment(fragment)
        }
    }

    /**
     * An already-added fragment is detached and reattached, which recreates its view; otherwise it
     * replaces the container contents under its simple class name, the tag the findFragmentByTag
     * lookups rely on.
     */
    private fun setFragment(fragment: Screen) {
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            if (fragment.isAdded) {
                fragmentManager.beginTransaction().detach(fragment)
                        .attach(fragment).commitAllowingStateLoss()
                return
            }
            fragmentTransaction.replace(
                    R.id.main_fragment_layout,
                    fragment,
                    fragment.javaClass.simpleName
            )
            // commitAllowingStateLoss lets a switch requested after the state is saved go ahead
            // instead of throwing, but such a transaction is lost if the activity is restored.
            fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Builds or reuses the fragment for a state and returns null when the state has no fragment.
     * The taxi screen is hidden first for every state except Taxi so it cannot stay over the new
     * fragment.
     */
    private fun createFragment(state: AppState): Screen? {
        if (state != AppState.Taxi) taxiScreen.hide()
        var screen: Screen? = null
        when (state) {
            AppState.Main -> {
                val popupHeader =
                        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
                val navigationView =
                        findViewById<NavigationView>(R.id.nav_view)
                val menu = navigationView.menu
                val headerName =
                        popupHeader.findViewById<TextView>(R.id.nav_data_name)
                val headerId = popupHeader.findViewById<TextView>(R.id.nav_data_id)
                // A new MainScreen each time, given the drawer header's name and id views, the
                // menu, the launch intent's openScreen extra and the taxi screen.
                val mainScreen = MainScreen()
                mainScreen.setParams(
                        headerName,
                        headerId,
                        menu,
                        intent.getStringExtra("openScreen"),
                        taxiScreen
                )
                screen = mainScreen
            }
            AppState.Start -> {
                // Start and Requisites reuse the instance already in the manager, which
                // setFragment then detaches and reattaches.
                val startScreen =
                        supportFragmentManager.findFragmentByTag(StartScreen::class.java.simpleName) as? StartScreen
                                ?: StartScreen()
                val popupHeader =
                        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
                val navigationView =
                        findViewById<NavigationView>(R.id.nav_view)
                val menu = navigationView.menu
                val headerName =
                        popupHeader.findViewById<TextView>(R.id.nav_data_name)
                val headerId = popupHeader.findViewById<TextView>(R.id.nav_data_id)
                startScreen.setParams(
                        headerName,
                        headerId,
                        menu,
                        intent.getStringExtra("openScreen"),
                        taxiScreen
                )
                screen = startScreen
            }
            // Taxi shows the view directly and records itself as current, so no fragment is
            // returned.
            AppState.Taxi -> {
                taxiScreen.show()
                currentState = AppState.Taxi
                GlobalData.changeAppState = AppState.Taxi
            }
            AppState.Requisites -> {
                screen =
                    supportFragmentManager.findFragmentByTag(RequisitesScreenNew::class.java.simpleName) as? RequisitesScreenNew ?:
                    RequisitesScreenNew()
            }
            AppState.About -> screen = AboutScreen()
            AppState.News -> screen = NewsScreen()
            AppState.Rules -> screen = RulesScreen()
            // Money-in and money-out flows each get fresh loader, result and error screens plus
            // the card id from currentCardsIdInScreen.
            AppState.In -> {
                val screenLoader = MoneyLoaderScreen()
                val screenResult = MoneyResultScreen()
                val screenError = MoneyErrorScreen()
                val screenInput = MoneyGetScreen()
                screenInput.setScreens(screenLoader, screenResult, screenError)
                screenInput.setMainActivity(this)
                screenInput.setCardId(currentCardsIdInScreen)
                screen = screenInput
            }
            AppState.Out -> {
                val screenLoader = MoneyLoaderScreen()
                val screenResult = MoneyResultScreen()
                val screenError = MoneyErrorScreen()
                val screenOut = MoneyTakeScreen()
                screenOut.setScreens(screenLoader, screenResult, screenError)
                screenOut.setMainActivity(this)
                screenOut.setCardId(currentCardsIdInScreen)
                screen = screenOut
            }
            else -> {
            }
        }
        return screen
    }

    override fun onBackPressed() {
        // A screen pushed over the current one (a form, the loader, a result) closes first.
        if (supportFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
            return
        }

        // On the start screen, default back handling runs; the check below still follows.
        if (GlobalData.changeAppState == AppState.Start) {
            super.onBackPressed()
        }

        // Other screens go back to Start when Start came just before them; otherwise default back
        // handling runs.
        if (GlobalData.lastAppState == AppState.Start){
            setFragment(AppState.Start)

        }else super.onBackPressed()

    }
}
