/*
 * Runs the dashboard screen: lead counts for four statuses, a filter for the period they cover, an
 * availability switch and a pager of follow-up tabs. On each resume it checks for a stored user
 * profile, shows the saved filter, then asks a new DashboardController for the availability status
 * and the four counts. Results come back through the public methods setLeadCount,
 * setSwitchAvailable, showLoadingLeadsCount and showToast. The chosen filter lives in LocalData,
 * so it outlasts the fragment. The isSettingSwitch flag is shared between setSwitchAvailable and
 * the switch listener, so only user taps reach the server.
 */
package co.telnebex.crm.modules.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import co.telnebex.crm.R
import co.telnebex.crm.constants.APIConstants
import co.telnebex.crm.constants.Constants
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.helpers.AgentStatusHelper
import co.telnebex.crm.modules.base.BaseActivity
import co.telnebex.crm.modules.dashboard.followup.FollowUpPagerAdapter
import co.telnebex.crm.modules.dashboard.followup.FollowUpPastActivity
import co.telnebex.crm.modules.main.MainActivity

import com.facebook.shimmer.ShimmerFrameLayout
import com.github.loadingview.LoadingView
import com.ogaclejapan.smarttablayout.SmartTabLayout

/**
 * The fragment is its own popup menu listener. It registers itself on each popup it builds, so
 * every filter choice ends in changeLeadsFilter.
 */
class DashboardFragment : Fragment(), PopupMenu.OnMenuItemClickListener {

    /**
     * Assigned in onViewCreated. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pagerAdapter: FollowUpPagerAdapter
    /**
     * True only while setSwitchAvailable sets the switch in code. Otherwise it is false.
     */
    private var isSettingSwitch = false

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        changeLeadsFilter(item)
        // Returning true marks the click as handled.
        return true
    }

    private fun changeLeadsFilter(item: MenuItem?) {
        // The label takes the item's title even when its id matches no branch below;
        // the stored filter then keeps its old value, and the dashboard still refreshes.
        requireView().findViewById<TextView>(R.id.leads_filter).text = item?.title
        when (item?.itemId) {
            R.id.this_year -> {
                LocalData.setFilterLeads(APIConstants.THIS_YEAR)
            }
            R.id.this_month -> {
                LocalData.setFilterLeads(APIConstants.THIS_MONTH)
            }
            R.id.this_week -> {
                LocalData.setFilterLeads(APIConstants.THIS_WEEK)
            }
            R.id.today -> {
                LocalData.setFilterLeads(APIConstants.THIS_DAY)
            }
            R.id.all -> {
                LocalData.setFilterLeads(APIConstants.ALL)
            }
        }
        // The refresh starts only after the new filter is stored, so the count requests follow the
        // new choice.
        refreshDashboard()

    }

    fun showLoadingLeadsCount(isShow: Boolean) {
        // Results can arrive after the fragment has left its activity, so such calls change
        // nothing.
        if (!isAdded) return
        // The shimmer placeholder and the counts layout swap places, so only one of them shows at
        // a time.
        if (isShow) {
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_leads_count).startShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_leads_count).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layout_leads_count).visibility = View.GONE
        } else {
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_leads_count).stopShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_leads_count).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layout_leads_count).visibility = View.VISIBLE
        }
    }

    /**
     * This has no isAdded check. It must only be called while the view exists, because requireView
     * throws IllegalStateException otherwise.
     */
    fun showLoading(isShow: Boolean) {
        if (isShow) {
            requireView().findViewById<LoadingView>(R.id.loadingView).start()
            requireView().findViewById<RelativeLayout>(R.id.layout_loading).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LoadingView>(R.id.loadingView).stop()
            requireView().findViewById<RelativeLayout>(R.id.layout_loading).visibility = View.GONE
        }
    }

    // Requests counts for in progress (0), won (1), dropped (2) and viewing (3) leads
    private fun refreshDashboard() {
        showLoadingLeadsCount(true)
        // A fresh controller is built on each refresh and given this fragment. The shimmer is
        // turned on first so it covers the counts while the requests are out.
        val dashboardController = DashboardController(this)
        dashboardController.getLeadsCount(Lead.LEAD_STATUS_IN_PROGRESS)
        dashboardController.getLeadsCount(Lead.LEAD_STATUS_WON)
        dashboardController.getLeadsCount(Lead.LEAD_STATUS_DROPPED)
        dashboardController.getLeadsCount(Lead.LEAD_STATUS_VIEWING)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pages are nested fragments, so they use childFragmentManager rather than the activity's
        // manager.
        pagerAdapter = FollowUpPagerAdapter(childFragmentManager, context)
        requireView().findViewById<ViewPager>(R.id.view_pager_follow_up).adapter = pagerAdapter
        // ViewPager keeps up to three pages on each side of the current one alive, so moving
        // between tabs does not rebuild them.
        requireView().findViewById<ViewPager>(R.id.view_pager_follow_up).offscreenPageLimit = 3
        val mLayout = requireView().findViewById<SmartTabLayout>(R.id.tab_layout_follow_up)
        // The tab strip is bound after the adapter is set, so its tabs come from the adapter's
        // pages.
        mLayout.setViewPager(requireView().findViewById<ViewPager>(R.id.view_pager_follow_up))

        requireView().findViewById<TextView>(R.id.leads_filter).setOnClickListener {
            // The popup is anchored to the tapped label. With no context, popupMenu is null and
            // the safe calls below do nothing.
            val popupMenu = context?.let { it1 -> PopupMenu(it1, it) }
            popupMenu?.setOnMenuItemClickListener(this@DashboardFragment)
            popupMenu?.inflate(R.menu.leads_filter_menu)
            popupMenu?.show()
        }
        // The listener fires both for user taps and for isChecked set in code. The flag drops the
        // second kind.
        requireView().findViewById<Switch>(R.id.switch_available).setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isSettingSwitch) setUserAvailabilityStatus(isChecked)
        }

        requireView().findViewById<TextView>(R.id.follow_up_past).setOnClickListener {
            val intent = Intent(activity, FollowUpPastActivity::class.java)
            activity?.startActivity(intent)
        }

        setDashboardStatsClickable()
    }

    /**
     * Each card opens MainActivity's lead list for the same status whose count the card shows.
     */
    private fun setDashboardStatsClickable() {

        requireView().findViewById<CardView>(R.id.card_inprogress).setOnClickListener {
            (activity as MainActivity).openMyLeads(Lead.LEAD_STATUS_IN_PROGRESS)
        }

        requireView().findViewById<CardView>(R.id.card_viewing).setOnClickListener {
            (activity as MainActivity).openMyLeads(Lead.LEAD_STATUS_VIEWING)
        }

        requireView().findViewById<CardView>(R.id.card_dropped).setOnClickListener {
            (activity as MainActivity).openMyLeads(Lead.LEAD_STATUS_DROPPED)
        }

        requireView().findViewById<CardView>(R.id.card_won).setOnClickListener {
            (activity as MainActivity).openMyLeads(Lead.LEAD_STATUS_WON)
        }
    }

    override fun onResume() {
        super.onResume()
        // With no stored profile, the data is cleared and nothing below runs: no connectivity
        // check, no filter label, no status or count requests.
        if (LocalData.getUserProfile() == null) {
            (context as BaseActivity).clearData()
            return
        }
        (activity as MainActivity).checkConnectivity()
        (activity as MainActivity).selectedIndex = 0
        // The label is set from the stored filter before refreshDashboard starts its requests.
        initFilter()
        getUserAvailableStatus()
        refreshDashboard()
    }

    /**
     * Turns the stored filter back into its label. Any stored value outside the five known ones
     * shows the this-month label.
     */
    private fun initFilter() {
        requireView().findViewById<TextView>(R.id.leads_filter).text = when (LocalData.getFilterLeads()) {
            APIConstants.THIS_YEAR -> {
                getString(R.string.this_year)
            }
            APIConstants.THIS_MONTH -> {
                getString(R.string.this_month)
            }
            APIConstants.THIS_WEEK -> {
                getString(R.string.this_week)
            }
            APIConstants.THIS_DAY -> {
                getString(R.string.today)
            }
            APIConstants.ALL -> {
                getString(R.string.all)
            }
            else -> {
                getString(R.string.this_month)
            }
        }
    }

    /**
     * Turning the switch on and turning it off take different controller calls. Both pass the
     * integer from getIntegerStatus.
     */
    private fun setUserAvailabilityStatus(status: Boolean) {
        val dashboardController = DashboardController(this)
        if (status) {
            dashboardController.updateDeviceInfo(dashboardController.getIntegerStatus(status))
        } else {
            dashboardController.setAvailabilityStatus(dashboardController.getIntegerStatus(status))
        }
    }

    fun setSwitchAvailable(isAvailable: Boolean) {
        if (!isAdded) return
        // Showing the server's value is not a user change, so the listener sends nothing.
        isSettingSwitch = true
        requireView().findViewById<Switch>(R.id.switch_available).isChecked = isAvailable
        isSettingSwitch = false

        // The label text, its colour, the extra unavailable text and the status in
        // AgentStatusHelper are all set from the same flag, so they stay in step.
        if (isAvailable) {
            requireView().findViewById<TextView>(R.id.available).text = getString(R.string.available)
            context?.let {
                requireView().findViewById<TextView>(R.id.available).setTextColor(ContextCompat.getColor(it, R.color.text_color_available))
            }
            requireView().findViewById<TextView>(R.id.unavailable_text).visibility = View.GONE
            AgentStatusHelper.updateAgentStatus(context, AgentStatusHelper.getActivityStatus(Constants.STATUS_AVAILABLE))
        } else {
            requireView().findViewById<TextView>(R.id.available).text = getString(R.string.not_available)
            context?.let {
                requireView().findViewById<TextView>(R.id.available).setTextColor(ContextCompat.getColor(it, R.color.text_color_primary))
            }
            requireView().findViewById<TextView>(R.id.unavailable_text).visibility = View.VISIBLE
            AgentStatusHelper.updateAgentStatus(context, AgentStatusHelper.getActivityStatus(Constants.STATUS_UNAVAILABLE))
        }
    }

    private fun getUserAvailableStatus() {
        val dashboardController = DashboardController(this)
        // This only starts the request. The switch itself is changed only in setSwitchAvailable.
        dashboardController.getAvailabilityStatus()
    }

    fun setLeadCount(status: Int, leadCount: Int) {
        if (!isAdded) return
        (context as MainActivity).runOnUiThread {
            // A status that matches none of the four branches leaves every count unchanged. For
            // example, the call setLeadCount(LEAD_STATUS_WON, 5) sets only count_won to "5".
            when (status) {
                Lead.LEAD_STATUS_IN_PROGRESS -> {
                    requireView().findViewById<TextView>(R.id.count_in_progress).text = leadCount.toString()
                }
                Lead.LEAD_STATUS_WON -> {
                    requireView().findViewById<TextView>(R.id.count_won).text = leadCount.toString()
                }
                Lead.LEAD_STATUS_DROPPED -> {
                    requireView().findViewById<TextView>(R.id.count_dropped).text = leadCount.toString()
                }
                Lead.LEAD_STATUS_VIEWING -> {
                    requireView().findViewById<TextView>(R.id.count_viewing).text = leadCount.toString()
                }
            }
        }

    }

    fun showToast(msg: String) {
        (context as MainActivity).runOnUiThread {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }
}
