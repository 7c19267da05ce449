/*
 * Hosts the app's main screen, where a bottom navigation bar swaps the dashboard, lead list and
 * profile fragments into one container under a toolbar with search, a notification badge and a
 * signal icon. onCreate registers broadcast receivers and acts on the launching intent, which may
 * carry a lead or a deep-link Uri. onResume sends the user to login or onboarding when needed;
 * otherwise it checks the signal, shows the loading overlay, asks MainController for availability,
 * notification count and version, and reselects the saved tab. The tab, the lead-list index, the
 * search-menu flag and the keyword in LeadFilter.leadFilter are shared state that the navigation,
 * search and back handlers read and change. Public methods such as showLoading,
 * showNotificationCount, checkVersionCode, showIncomingLead, openMyLeads and checkLastActivity let
 * other classes drive the screen.
 */
package co.telnebex.crm.modules.main

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import co.telnebex.crm.R
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.LeadFilter
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.helpers.BottomNavigationViewHelper
import co.telnebex.crm.helpers.ConnectivityHelper
import co.telnebex.crm.helpers.LocaleHelper
import co.telnebex.crm.modules.auth.login.PhoneLoginActivity
import co.telnebex.crm.modules.base.BaseActivity
import co.telnebex.crm.modules.dashboard.DashboardFragment
import co.telnebex.crm.modules.incomingleads.IncomingLeadActivity
import co.telnebex.crm.modules.myleads.MyLeadsFragment
import co.telnebex.crm.modules.myleads.details.LeadDetailsActivity
import co.telnebex.crm.modules.notification.NotificationsActivity
import co.telnebex.crm.modules.onboarding.OnBoardingActivity
import co.telnebex.crm.modules.profile.ProfileFragment
import co.telnebex.crm.notification.IncomingLeadReceiver

import com.miguelcatalan.materialsearchview.MaterialSearchView

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    // Tab index given to every MyLeadsFragment built here; openMyLeads sets it, and a search
    // reload keeps it.
    var selectedIndex = 0
    // Bottom-navigation item that is reselected on every onResume, so coming back to the screen
    // restores the last tab; displayMenu and onBackPressed update it.
    private var selectedTab = R.id.menu_dashboard
    private var inactiveColor: Int = 0
    private var accentColor: Int = 0
    private var notifBgColor: Int = 0
    private var textColor: Int = 0
    // Read in onCreateOptionsMenu so the search item shows only while the My Leads tab is active;
    // displayMenu sets it and then rebuilds the menu.
    private var isShowSearchMenu = false
    // Read from the launching intent in checkIncomingLead and passed on by showIncomingLead; it
    // stays false when the intent carries no lead.
    private var isResetTimer: Boolean = false

    companion object {
        /**
         * Starts the intent exactly as the caller built it, so the caller picks the flags and the
         * extras, such as a lead or a deep-link Uri.
         */
        fun start(context: Context, intent: Intent) {
            context.startActivity(intent)
        }

        fun start(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            // NEW_TASK together with CLEAR_TASK drops the existing back stack, so this screen
            // becomes the only activity in a fresh task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }
    }

    private lateinit var incomingLeadReceiver: IncomingLeadReceiver
    private lateinit var languageChangedReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar_dashboard.findViewById(R.id.toolbar))
        // The title is hidden because displayMenu writes the tab title into the toolbar's own
        // TextView.
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // Must be created before listenNewNotification registers it; onDestroy unregisters it.
        incomingLeadReceiver = IncomingLeadReceiver(this)

        // initFragment attaches the navigation listener here, so the tab selection made later in
        // onResume reaches displayMenu.
        listenNewNotification()
        checkIncomingLead()
        initFragment()
        initSearchView()
        checkNotificationData()
        toolbar_dashboard.findViewById<ImageView>(R.id.notification).setOnClickListener { NotificationsActivity.start(this) }

        listenChangeLanguage()
    }

    private fun checkNotificationData() {
        // Only a launching intent that carries a data Uri is handled; without one, nothing
        // happens.
        val data = intent.data ?: return
        redirectFromNotification(data)

    }

    private fun redirectFromNotification(data: Uri?) {
        // Example: a Uri whose host equals LEADS_HOST and whose query holds LEADS_ID_QUERY opens
        // that lead's details; any other host, or a missing id, is ignored.
        if (data != null && data.host == KeyConstants.LEADS_HOST) {
            val idString = data.getQueryParameter(KeyConstants.LEADS_ID_QUERY)

            if (idString != null)
                redirectToLeadsDetail(idString)
        }
    }

    private fun redirectToLeadsDetail(leadsId: String?) {
        leadsId?.let { LeadDetailsActivity.start(this, leadsId.toString()) }
    }

    fun checkConnectivity() {
        val speed = ConnectivityHelper.getConnectivitySpeed(this)
        // A speed of -1 leaves the icon unchanged; otherwise a status of -1 shows bad, 0 shows
        // warning and any other value shows good.
        if (speed == -1) return
        val connectivity = ConnectivityHelper.getConnectivityStatus(ConnectivityHelper.getConnectivitySpeed(this))
        val drawable = when (connectivity) {
            -1 -> R.drawable.ic_signal_bad
            0 -> R.drawable.ic_signal_warning
            else -> R.drawable.ic_signal_good
        }
        toolbar_dashboard.findViewById<ImageView>(R.id.signal).setImageDrawable(ContextCompat.getDrawable(this, drawable))
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume: a logged-out user goes to login, a user who has not seen
        // onboarding goes there, and only in the remaining case are the screen's requests made.
        if (!LocalData.isLoggedIn())
            PhoneLoginActivity.clearStart(this)
        else {
            if (!LocalData.isHasShowOnBoarding())
                OnBoardingActivity.start(this)
            else {
                checkConnectivity()
                // The overlay stays up until showLoading(false) is called, and this class never
                // makes that call itself.
                showLoading(true)
                getAvailabilityStatus()
                getNotificationCount()
                getVersionCode()
                // Setting selectedItemId fires the navigation listener, which reloads the fragment
                // for selectedTab on every resume.
                bottom_navigation.selectedItemId = selectedTab
            }
        }
    }

    fun showLoading(isShow: Boolean) {
        if (isShow) {
            loadingView.start()
            layout_loading.visibility = View.VISIBLE
        } else {
            loadingView.stop()
            layout_loading.visibility = View.GONE
        }
    }

    private fun getAvailabilityStatus() {
        // Each request builds a new MainController that is bound to this activity.
        MainController(this).getAvailabilityStatus()
    }

    private fun getNotificationCount() {
        MainController(this).getNotificationCount()
    }

    private fun getVersionCode() {
        MainController(this).getVersionCode()
    }

    private fun checkIncomingLead() {
        // A lead in the intent is handled only when no last activity is stored or the stored one
        // is this class, the same condition listenNewNotification uses.
        if (this.intent.getSerializableExtra(KeyConstants.LEAD_BUNDLE) != null && (LocalData.getLastActivity() == null || LocalData.getLastActivity() == MainActivity::class.java.name)) {
            val lead: Lead = this.intent.getSerializableExtra(KeyConstants.LEAD_BUNDLE) as Lead
            isResetTimer = this.intent.getBooleanExtra(KeyConstants.LEAD_RESET_TIMER, false)
            checkLead(lead)
        }
    }

    private fun checkLead(lead: Lead) {
        MainController(this).checkLeadIfExist(lead)
    }

    private fun initFragment() {
        BottomNavigationViewHelper.disableShiftMode(bottom_navigation)
        initColors()
        // The dashboard is loaded directly because the navigation listener is attached only after
        // this line.
        loadFragment(DashboardFragment())
        initBottomNavigation()
    }

    private fun listenNewNotification() {
        if (LocalData.getLastActivity() == null || LocalData.getLastActivity() == MainActivity::class.java.name) {
            // Only senders holding the app's signature-level permission are delivered.
            registerReceiver(incomingLeadReceiver, IntentFilter(KeyConstants.INCOMING_LEAD), KeyConstants.INCOMING_LEAD_PERMISSION, null)
        }
    }

    private fun initBottomNavigation() {
        bottom_navigation.setOnNavigationItemSelectedListener {
            displayMenu(it)
        }
    }

    private fun initSearchView() {
        search_view.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // The submitted keyword is stored in the shared filter before the reload, so
                // reopening the search view shows it again and the back key can clear it.
                LeadFilter.leadFilter.keyword = query
                loadFragment(MyLeadsFragment(selectedIndex, LeadFilter.leadFilter.keyword))
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Typing does not filter the list; only a submit reloads it.
                return true
            }
        })

        search_view.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
                reset_search.visibility = View.VISIBLE
                // Passing false fills the field without submitting the query again.
                search_view.setQuery(LeadFilter.leadFilter.keyword, false)
            }

            override fun onSearchViewClosed() {
                reset_search.visibility = View.GONE
            }
        })

        reset_search.setOnClickListener {
            resetSearch()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        val item = menu!!.findItem(R.id.search)
        toolbar_dashboard.findViewById<MaterialSearchView>(R.id.search_view).setMenuItem(item)
        // The search item is first bound to the search view, then hidden unless the current tab is
        // My Leads.
        item.isVisible = isShowSearchMenu
        return true
    }

    private fun displayMenu(it: MenuItem): Boolean {
        selectedTab = it.itemId
        val fragment = when (it.itemId) {
            R.id.menu_dashboard -> {
                isShowSearchMenu = false
                DashboardFragment()
            }
            R.id.menu_my_leads -> {
                isShowSearchMenu = true
                MyLeadsFragment(selectedIndex)
            }
            R.id.menu_profile -> {
                isShowSearchMenu = false
                ProfileFragment()
            }
            else -> DashboardFragment()

        }
        // Rebuilds the menu so that onCreateOptionsMenu applies the new isShowSearchMenu value.
        invalidateOptionsMenu()
        toolbar_dashboard.findViewById<TextView>(R.id.title).text = it.title
        loadFragment(fragment)
        return true
    }

    private fun initColors() {
        inactiveColor = ContextCompat.getColor(this, R.color.text_color_grey_2)
        accentColor = ContextCompat.getColor(this, R.color.accent)
        notifBgColor = ContextCompat.getColor(this, R.color.text_color_pink)
        textColor = ContextCompat.getColor(this, R.color.text_color_white)
    }

    fun loadFragment(fragment: Fragment?): Boolean {
        // An open search is closed before any swap, even when fragment is null.
        if (toolbar_dashboard.findViewById<MaterialSearchView>(R.id.search_view).isSearchOpen)
            toolbar_dashboard.findViewById<MaterialSearchView>(R.id.search_view).closeSearch()
        if (fragment != null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.flContainer, fragment)
                .commitAllowingStateLoss()
            return true
        }
        // Returns false only when the fragment is null.
        return false
    }

    override fun onDestroy() {
        // The lead receiver is registered only when the last-activity condition holds, so
        // unregistering it can throw; each call has its own try, so a failure in one still lets
        // the other run.
        try {
            unregisterReceiver(incomingLeadReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            unregisterReceiver(languageChangedReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    fun checkLastActivity() {
        if (LocalData.getLastActivity() != null && LocalData.getLastActivity() != MainActivity::class.java.name) {
            // The stored value must be the full class name of an activity; a name that does not
            // resolve makes Class.forName throw to the caller.
            val activity = Class.forName(LocalData.getLastActivity())
            startActivity(Intent(this, activity))
        }
    }

    fun showIncomingLead(lead: Lead) {
        IncomingLeadActivity.start(this, lead, isResetTimer)
    }

    fun showNotificationCount(data: Int?) {
        // Stops any running badge animation before the badge is updated.
        toolbar_dashboard.findViewById<RelativeLayout>(R.id.layout_counter).clearAnimation()

        if (data == null) {
            toolbar_dashboard.findViewById<RelativeLayout>(R.id.layout_counter).visibility = View.GONE
            return
        }

        // Example: 0 hides the badge, 5 shows "5" and 12 shows "9+"; null hides it as well.
        if (data == 0) {
            toolbar_dashboard.findViewById<RelativeLayout>(R.id.layout_counter).visibility = View.GONE
        } else if (data > 9) {
            toolbar_dashboard.findViewById<RelativeLayout>(R.id.layout_counter).visibility = View.VISIBLE
            toolbar_dashboard.findViewById<TextView>(R.id.notification_count).text = "9+"
        } else {
            toolbar_dashboard.findViewById<RelativeLayout>(R.id.layout_counter).visibility = View.VISIBLE
            toolbar_dashboard.findViewById<TextView>(R.id.notification_count).text = data.toString()
        }
    }

    fun openMyLeads(leadStatus: Int) {
        // The index is set before the tab switch, so displayMenu builds MyLeadsFragment with it.
        selectedIndex = getTransformedIndex(leadStatus)
        bottom_navigation.selectedItemId = R.id.menu_my_leads
    }

    override fun onBackPressed() {
        // Back handles search first: with a keyword it clears it and reloads the list, otherwise
        // it closes the view; after that it returns to the dashboard, and only from the dashboard
        // does it leave the screen.
        if (search_view.isSearchOpen) {
            if (LeadFilter.leadFilter.keyword != "")
                resetSearch()
            else
                search_view.closeSearch()
            return
        }
        if (selectedTab != R.id.menu_dashboard) {
            selectedTab = R.id.menu_dashboard
            bottom_navigation.selectedItemId = R.id.menu_dashboard
        } else {
           super.onBackPressed()
        }
    }

    private fun resetSearch() {
        // An empty keyword clears the shared filter, and loadFragment also closes an open search
        // view.
        LeadFilter.leadFilter.keyword = ""
        loadFragment(MyLeadsFragment(selectedIndex, LeadFilter.leadFilter.keyword))
    }

    private fun listenChangeLanguage() {
        languageChangedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == LocaleHelper.INTENT_CHANGE_LANGUAGE) {
                    // recreate rebuilds the activity so that every view picks up the new locale.
                    recreate()
                    selectedTab = R.id.menu_dashboard
                }
            }
        }
        // Unlike the lead receiver, this one is registered without a permission and on every
        // create.
        registerReceiver(languageChangedReceiver, IntentFilter(LocaleHelper.INTENT_CHANGE_LANGUAGE))
    }

    // Compares the latest version code from the server with the installed one
    fun checkVersionCode(value: String?) {
        try {
            // Only a server value higher than the installed version code shows the update dialog.
            // A null or non-numeric value throws inside the try and is only logged, so no dialog
            // appears.
            if (Integer.parseInt(value!!) > packageManager.getPackageInfo(packageName, 0).versionCode) {
                showDialogUpdateVersion()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showDialogUpdateVersion() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.new_version_available))
        builder.setMessage(getString(R.string.please_update))
        // The yes button opens this app's store page through ACTION_VIEW.
        builder.setPositiveButton(android.R.string.yes) { _, _ ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=co.telnebex.crm")))
        }
        builder.show()
    }

    // Lead status 3 is shown in the second tab of My Leads
    private fun getTransformedIndex(index: Int): Int {
        // Example: LEAD_STATUS_VIEWING becomes 1, and any other status is used as the index
        // unchanged.
        return if (index== Lead.LEAD_STATUS_VIEWING) 1 else index
    }
}
