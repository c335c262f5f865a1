/*
 * Wraps every subclass layout in a shared shell with a side navigation drawer, and turns drawer
 * picks into screen changes. setContentView inflates generic_navbar, places the subclass layout
 * inside content_frame, attaches the shell and then calls initializeNavDrawer. initializeNavDrawer
 * wires the listeners, adds one menu item per page in UserInfo.appPages and sets up the header
 * with its logout action. A pick is only recorded in onNavigationItemSelected, by looking up the
 * item title in menuMap; onDrawerClosed acts on it once the drawer has closed, either by starting
 * an activity or by switching MainActivity's fragment through GlobalData.changeAppState. The
 * header setters look up views in the shell, so setContentView must run before any of them.
 */
package cards.baranka.presentation.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import cards.baranka.R
import cards.baranka.data.GlobalData
import cards.baranka.data.dataModels.ApiResponseGetAppPages
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.jumper.JumperActivity
import cards.baranka.presentation.screens.tickets.ClientTicketsActivity
import cards.baranka.presentation.utils.AppState
import com.google.android.material.navigation.NavigationView
import io.intercom.android.sdk.Intercom

/**
 * Acts as both the menu listener and the drawer listener, so selection and closing arrive as
 * separate callbacks on the same object.
 */
abstract class GenericActivityNavBar : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, DrawerLayout.DrawerListener {
    /**
     * Pending pick: onNavigationItemSelected sets it and onDrawerClosed reads it, then resets it;
     * NONE means closing the drawer does nothing.
     */
    private var selectedDrawerMenuItemId: Int? = null
    private var selectedDrawerMenuItemAppPage: AppPage = AppPage.NONE
    /**
     * Root view of the subclass layout, which is the first child of contentFrame after inflation.
     */
    protected lateinit var primaryContentView: View
    protected lateinit var contentFrame: FrameLayout
    protected lateinit var navMenu: Menu
    /**
     * Maps menu item titles to pages; it must be assigned before any item is picked, and
     * initializeNavDrawer assigns it only when UserInfo holds a map.
     */
    private lateinit var menuMap: Map<String, AppPage>;
    /**
     * Each subclass reports the page it shows.
     */
    abstract fun getCurrentAppPage (): AppPage

    @SuppressLint("ResourceType")
    override fun setContentView(layoutResID: Int) {
        // Inflated with no parent so that the shell itself becomes the window content handed to
        // super.setContentView.
        val wrappingLayout: View = layoutInflater.inflate(R.layout.generic_navbar, null)

        contentFrame = wrappingLayout.findViewById(R.id.content_frame)

        // attachToRoot true adds the subclass layout straight into contentFrame, so getChildAt(0)
        // below returns its root.
        layoutInflater.inflate(layoutResID, contentFrame, true)

        primaryContentView = contentFrame.getChildAt(0)

        super.setContentView(wrappingLayout)

        // Must come after super.setContentView, because the findViewById calls inside search the
        // window content that was just attached.
        initializeNavDrawer()
    }

    protected var navbarColor: Int = Color.parseColor("#F2F4F7")
        set(value) {
            val menuHeader = findViewById<LinearLayout>(R.id.wrap_menu_header)
            menuHeader.setBackgroundColor(value)
        }

    protected var navbarBackgroundResource: Int = 0
        set(value) {
            val menuHeader = findViewById<LinearLayout>(R.id.wrap_menu_header)
            menuHeader.setBackgroundResource(value)
        }

    /**
     * true shows the header and false uses GONE, so a hidden header takes up no layout space.
     */
    protected var headerVisibility: Boolean = true
        set(value) {
            if (value) {
                val menuHeader = findViewById<LinearLayout>(R.id.wrap_menu_header)
                menuHeader.visibility = View.VISIBLE
            } else {
                val menuHeader = findViewById<LinearLayout>(R.id.wrap_menu_header)
                menuHeader.visibility = View.GONE
            }
        }

    protected var navbarTitle: String = ""
        set(value) {
            val menuHeader = findViewById<TextView>(R.id.main_title)
            menuHeader.text = value
        }

    protected fun setHeaderColor(color: Int)
    {
        val menuHeader = findViewById<LinearLayout>(R.id.wrap_menu_header)
        menuHeader.setBackgroundColor(color)
    }

    private fun visibleItem(itemId: Int, visible: Boolean) {
        val item = navMenu.findItem(itemId)
        item.setVisible(visible)
    }

    protected fun initializeNavDrawer() {
        UserInfo.menuItemMapTitleType?.menuItemMap?.let { menuMap = it }

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val navView = findViewById<NavigationView>(R.id.nav_view)
        navView.setNavigationItemSelectedListener(this)

        // Set the image icons back to their original colors
        navView.itemIconTintList = null
        // Locked closed, the drawer cannot be opened by swiping; the only way in is button_menu,
        // which calls openNavDrawer.
        drawerLayout.closeDrawer(Gravity.START)
        drawerLayout.addDrawerListener(this)
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        drawerLayout.setScrimColor(Color.parseColor("#D9FFFFFF"))

        findViewById<ImageButton>(R.id.button_menu).setOnClickListener {
            openNavDrawer()
        }

        createNavigationDrawerMenu()

        // Shrink the navigation header on small screens
        val displayMetrics = getResources().getDisplayMetrics();
        // For example, 1280 px with density 1.5 gives 1920, which is under 2000 and triggers the
        // downscale, while 1920 px at density 3 gives 5760 and leaves the header as it is.
        val availableHeight = displayMetrics.heightPixels * displayMetrics.density;
        if (availableHeight < 2000) {
            // Posted on the drawer's message queue to run 100 ms later instead of at once.
            drawerLayout.postDelayed({ downscaleNavHeader(displayMetrics); }, 100)
        }

        val navHeaderView = navView.getHeaderView(0);
        val navDataName = navHeaderView.findViewById<TextView>(R.id.nav_data_name);
        val navDataId = navHeaderView.findViewById<TextView>(R.id.nav_data_id);
        val navChangeUser = navHeaderView.findViewById<TextView>(R.id.nav_change_user);
        val navCloseMenuBtn = navHeaderView.findViewById<ImageButton>(R.id.button_menu_close);

        navCloseMenuBtn.setOnClickListener {
            drawerLayout.closeDrawer(Gravity.START)
        }

        navChangeUser.setOnClickListener {
            // Logs out on the server, clears local user data and logs out of Intercom before
            // showing the welcome screen in a task of its own, so no screen of the user stays behind.
            TaxiApi.userLogout()
            UserInfo.clear()
            Intercom.client().logout()
            // Hides the keyboard using the window token of the clicked view.
            val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)

            val intentMain = Intent(this, WelcomeActivity::class.java)
            intentMain.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intentMain)
        }

        // Clears the id text after the header has been set up.
        navDataId.text = ""
    }

    private fun createNavigationDrawerMenu() {
        // Items are added by title only, so each one gets Menu.NONE as its id; selection is
        // therefore resolved by title through menuMap, not by id.
        val pages = UserInfo.appPages?.pages

        if (pages != null) {
            val navView = findViewById<NavigationView>(R.id.nav_view)
            // A local that shadows the protected navMenu property, which is left unassigned here.
            val navMenu = navView.menu
            pages.forEach { page: ApiResponseGetAppPages.Page ->
                navMenu.add(page.title).setIcon(AppPage.getMenuIconIndexByType(page.type));
            }
        }
    }

    /**
     * Converts fixed dp values to pixels using density. At density 2 the id label gets a 100 px
     * top margin, the id digits 150 px and the header background a height of 260 px.
     */
    private fun downscaleNavHeader(displayMetrics: DisplayMetrics) {
        val headerBackground = findViewById<RelativeLayout>(R.id.nav_header_background);
        val navProfileName = findViewById<TextView>(R.id.nav_data_name);
        val navProfileIdText = findViewById<TextView>(R.id.nav_id_label);
        val navProfileIdDigits = findViewById<TextView>(R.id.nav_data_id);
        val navChangeUser = findViewById<TextView>(R.id.nav_change_user);

        Log.d("myLog", "displayMetrics.density ${displayMetrics.density}")

        val paramsNavProfileName = navProfileName.layoutParams as ViewGroup.MarginLayoutParams
        val paramsNavProfileIdText = navProfileIdText.layoutParams as ViewGroup.MarginLayoutParams
        paramsNavProfileIdText.setMargins(
                paramsNavProfileIdText.leftMargin,
                (50 * displayMetrics.density).toInt(),
                paramsNavProfileIdText.rightMargin,
                paramsNavProfileIdText.bottomMargin
        )
        // Reassigning layoutParams makes the view request a new layout pass with the changed
        // margin.
        navProfileIdText.layoutParams = paramsNavProfileIdText

        val paramsNavProfileIdDigits = navProfileIdDigits.layoutParams as ViewGroup.MarginLayoutParams
        paramsNavProfileIdDigits.setMargins(
                paramsNavProfileIdDigits.leftMargin,
                (75 * displayMetrics.density).toInt(),
                paramsNavProfileIdDigits.rightMargin,
                paramsNavProfileIdDigits.bottomMargin
        )
        navProfileIdDigits.layoutParams = paramsNavProfileIdDigits

        val headerBackgroundParams = headerBackground.layoutParams
        headerBackgroundParams.height = (130 * displayMetrics.density).toInt()
        headerBackground.layoutParams = headerBackgroundParams
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    protected fun setNavbarHeaderVisibility(visibility: Int) {
        val menuHeader = findViewById<LinearLayout>(R.id.wrap_menu_header)
        menuHeader.visibility = visibility
    }

    fun openNavDrawer() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout.openDrawer(Gravity.START)
    }

    fun closeNavDrawer() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout.closeDrawer(Gravity.START)
    }

    /**
     * Records the pick and closes the drawer; the actual navigation waits for onDrawerClosed. A
     * title that is not in menuMap maps to NONE, so closing then does nothing. Returning false
     * leaves the item unmarked as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        selectedDrawerMenuItemId = item.itemId
        selectedDrawerMenuItemAppPage = menuMap[item.title.toString()] ?: AppPage.NONE

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout.closeDrawer(Gravity.START)

        return false
    }

    /**
     * CLEAR_TOP finishes any activities above an existing instance of cls in the task, and
     * overridePendingTransition(0, 0) turns off the transition animation.
     */
    private fun setRootActivity (cls: Class<*>) {
        val intent = Intent(this, cls)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * addFlags keeps the SINGLE_TOP that callers set; CLEAR_TOP together with SINGLE_TOP reuses a
     * running MainActivity through onNewIntent instead of creating a new one.
     */
    private fun setRootActivity (intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.overridePendingTransition(0, 0);
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    /**
     * Closes any open keyboard so it does not sit over the drawer.
     */
    override fun onDrawerOpened(drawerView: View) {
        hideKeyboard()
    }

    protected fun hideKeyboard() {
        // Any exception is caught and ignored, so a failure to hide the keyboard never reaches the
        // caller.
        try {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
            //Find the currently focused view, so we can grab the correct window token from it.
            var view = currentFocus
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = View(this)
            }
            imm!!.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (e: Exception) {

        }
    }

    /**
     * Runs the recorded pick only after the drawer has finished closing, so the next screen
     * appears without the drawer over it.
     */
    override fun onDrawerClosed(drawerView: View) {
        if (selectedDrawerMenuItemAppPage == AppPage.NONE) {
            return;
        }

        when (selectedDrawerMenuItemAppPage) {
            AppPage.DASHBOARD -> {
                GlobalData.changeAppState = AppState.Start
                // The state is stored in GlobalData and also pushed to a running MainActivity when
                // instance is non-null; the intent then brings that activity to the front.
                MainActivity.instance?.setFragment(AppState.Start)

                val intentMain = Intent(this, MainActivity::class.java)
                intentMain.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                setRootActivity(intentMain)
            }

            AppPage.BALANCES -> {
                GlobalData.changeAppState = AppState.Main
                MainActivity.instance?.setFragment(AppState.Main)

                val intentMain = Intent(this, MainActivity::class.java)
                intentMain.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                setRootActivity(intentMain)
            }

            AppPage.TAXIMETER -> {
                GlobalData.changeAppState = AppState.Taxi
                MainActivity.instance?.setFragment(AppState.Taxi)

                val intentMain = Intent(this, MainActivity::class.java)
                intentMain.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                setRootActivity(intentMain)
            }

            AppPage.REQUISITES -> {
                GlobalData.changeAppState = AppState.Requisites
                MainActivity.instance?.setFragment(AppState.Requisites)

                val intentMain = Intent(this, MainActivity::class.java)
                intentMain.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                setRootActivity(intentMain)
            }

            // Opens ReferalActivity with the URL of the first START_WORK page whose data holds a
            // non-null url. If the page list exists but no such page has a url, nothing starts; if
            // the list is null, ReferalActivity opens with no LOADING_URL extra.
            AppPage.START_WORK -> {
                val pages = UserInfo.appPages?.pages
                if(pages != null)
                {
                    for (page: ApiResponseGetAppPages.Page in pages)
                    {
                        if (page.type == AppPage.START_WORK.type)
                        {
                            val loadURL = page.data?.url
                            if (loadURL != null)
                            {
                                val intent = Intent(this, ReferalActivity::class.java)
                                intent.putExtra("LOADING_URL", loadURL)
                                setRootActivity(intent)
                                break;
                            }
                        }
                    }
                }
                else
                {
                    setRootActivity(ReferalActivity::class.java)
                }
            }

            AppPage.REFER_FRIEND -> {
                setRootActivity(ReferralActivity::class.java)
            }

            AppPage.CASHBOX -> {
                setRootActivity(OnlineCashActivity::class.java)
            }

            AppPage.WITHDRAWALS -> {
                setRootActivity(ClientTicketsActivity::class.java)
            }

            AppPage.CONTACTS -> {
                setRootActivity(ContactsActivity::class.java)
            }

            AppPage.JUMPER -> {
                setRootActivity(JumperActivity::class.java)
            }
            AppPage.NEWS -> {
                GlobalData.changeAppState = AppState.News
                MainActivity.instance?.setFragment(AppState.News)

                val intentMain = Intent(this, MainActivity::class.java)
                intentMain.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                setRootActivity(intentMain)
            }
            AppPage.REFERAL_BONUSES -> {
                setRootActivity(ReferralProgramActivity::class.java)
            }

            else -> {
                // Returning here skips the resets below.
                return
            }
        }

        // Cleared so that a later close without a pick goes nowhere.
        selectedDrawerMenuItemAppPage = AppPage.NONE
        selectedDrawerMenuItemId = null
    }

    override fun onDrawerStateChanged(newState: Int) {
    }

    /**
     * Returns the title of the first page whose type matches appPage, or "" when there are no
     * pages, no page matches or the matching title is null.
     */
    fun getTitleFromAppPage(appPage: AppPage): String {
        var title = "";
        val pages = UserInfo.appPages?.pages

        if (pages != null)
        {
            for(page in pages)
            {
                if(page.type == appPage.type)
                {
                    title = page.title ?: "";
                    break;
                }
            }
        }

        return title;
    }
}
