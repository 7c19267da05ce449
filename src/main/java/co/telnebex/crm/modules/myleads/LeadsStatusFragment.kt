/*
 * Shows the leads of one status as a paged list. The filter, sort condition, sort by and page
 * number live in the shared LeadFilter.leadFilter object, which the dialogs and menu here also
 * write to. refreshLeads resets to page 0, clears the rows and asks a new LeadsStatusController
 * for data. Scrolling to the bottom calls getMoreLeads, which moves to the next page. A reply
 * comes back through setLeads, showLoading, showToast and setEmptyLeads, and each of these does
 * nothing once the fragment is detached. onViewCreated must build the adapters before onResume
 * calls refreshLeads, which clears the adapter.
 */
package co.telnebex.crm.modules.myleads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.telnebex.crm.R
import co.telnebex.crm.constants.APIConstants
import co.telnebex.crm.data.LeadFilter
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.response.BasePaginationResp
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.modules.myleads.adapter.FilteringLeadAdapter
import co.telnebex.crm.modules.myleads.adapter.FilteringSpaceItemDecoration
import co.telnebex.crm.modules.myleads.dialogs.FilterLeadsDialog
import co.telnebex.crm.modules.myleads.dialogs.SortLeadsDialog
import co.telnebex.crm.modules.myleads.dialogs.filter.LeadFilterDialogFragment
import co.telnebex.crm.utils.dp
import co.telnebex.crm.utils.gone

import com.facebook.shimmer.ShimmerFrameLayout

class LeadsStatusFragment(leadStatus: Int = 0, keyword: String = "") : Fragment(),
    PopupMenu.OnMenuItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    // Kept in the arguments, which Android restores when it re-creates this page with the no-arg
    // constructor, so a re-created won or dropped page keeps its status.
    init {
        arguments = Bundle().apply {
            putInt(LEAD_STATUS, leadStatus)
            putString(KEYWORD, keyword)
        }
    }

    /**
     * requireArguments throws if the arguments were removed. Status 0 is the only status that
     * keeps the label chip row; setUpConstraint hides it for any other value.
     */
    val leadStatus: Int get() = requireArguments().getInt(LEAD_STATUS)
    private val keyword: String get() = requireArguments().getString(KEYWORD, "")

    companion object {
        private const val LEAD_STATUS = "leadStatus"
        private const val KEYWORD = "keyword"
    }

    private lateinit var adapter: LeadAdapter
    private lateinit var filteringLeadAdapter: FilteringLeadAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private var itemCount = 0
    private var isLoading = false //to prevent multiple calls
    private var isLastPage = false
    /**
     * Set from the reply count in setLeads; getMoreLeads stops paging once the adapter holds this
     * many rows.
     */
    var totalLeadsCount = 0
    private var placeholderLayout: LinearLayout? = null
    /**
     * The label chosen in the chip row, sent with each request; null means no label is applied.
     */
    private var statusLabelId: Int? = null
    /**
     * A new controller is made for each request, so this holds only the most recent one.
     */
    private var controller: LeadsStatusController? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_in_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        placeholderLayout = view.findViewById<LinearLayout>(R.id.placeholder_leads_layout)
        requireView().findViewById<TextView>(R.id.sort).setOnClickListener { showSortDialog() }
        requireView().findViewById<TextView>(R.id.filter).setOnClickListener { showFilterDialog() }
        configureOnClick()
        setupRecyclerView()
        // Pull to refresh reloads from page 0 through onRefresh; showLoading(false) stops the
        // spinner.
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_leads).setOnRefreshListener(this)
        setUpConstraint()
    }

    private fun configureOnClick() {
        // Opens the dialog with the current shared filter and sort values; the choice comes back
        // through filterListener.
        requireView().findViewById<TextView>(R.id.tvFilter).setOnClickListener {
            LeadFilterDialogFragment.newInstance(
                LeadFilter.leadFilter.filterBy,
                LeadFilter.leadFilter.sortCondition,
                LeadFilter.leadFilter.sortBy
            ).apply {
                setListener(filterListener)
            }.show(childFragmentManager, LeadFilterDialogFragment::class.java.simpleName)
        }
    }

    private fun setUpConstraint() {
        // For any status other than 0, the chip row is hidden, the count label loses its left
        // constraint and the scroll view gets a 16dp end margin.
        if (leadStatus != 0) {
            requireView().findViewById<View>(R.id.rvFilter).gone()
            val newConstraintSet = ConstraintSet()
            // Cloning copies the header's current constraints, so applyTo changes only the one
            // constraint that is cleared.
            newConstraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.viewLeadsHeader))
            newConstraintSet.clear(R.id.tvLeadsCount, ConstraintSet.LEFT)
            newConstraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.viewLeadsHeader))
            (requireView().findViewById<HorizontalScrollView>(R.id.horizontalScrollView).layoutParams as ConstraintLayout.LayoutParams).apply {
                marginEnd = 16.dp
                // The params are assigned back so the view lays out again with the new margin.
                requireView().findViewById<HorizontalScrollView>(R.id.horizontalScrollView).layoutParams = this
            }
        }
    }

    private fun showSortDialog() {
        // Nothing is shown if the fragment has no activity.
        SortLeadsDialog(activity ?: return).showDialog()
    }

    private fun showFilterDialog() {
        FilterLeadsDialog(activity ?: return).showDialog()
    }

    private fun setupRecyclerView() {
        // The adapter starts empty; rows are added only by setLeads.
        adapter = LeadAdapter(ArrayList())
        layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler_leads).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler_leads).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler_leads).adapter = adapter
        // The list sits inside a NestedScrollView, so paging follows that outer view's scroll, not
        // the list's own.
        requireView().findViewById<NestedScrollView>(R.id.nested_scrollview)
            .setOnScrollChangeListener { v: NestedScrollView, _, scrollY, _, oldScrollY ->
                if (v.getChildAt(v.childCount - 1) != null) {
                    // Fires at the bottom while scrolling down. For example, with content 3000px
                    // high and a viewport of 1200px, it fires once scrollY reaches 1800.
                    if (scrollY >= v.getChildAt(v.childCount - 1).measuredHeight - v.measuredHeight
                        && scrollY > oldScrollY
                    ) {
                        getMoreLeads()
                    }
                }
            }

        // A chip tap with show all clears the label, and any other chip uses its item id. Either
        // way the list reloads from page 0.
        filteringLeadAdapter = FilteringLeadAdapter { item, isShowAll ->
            this.statusLabelId = if (isShowAll) null else item.id
            refreshLeads()
        }
        requireView().findViewById<RecyclerView>(R.id.rvFilter).adapter = filteringLeadAdapter
        requireView().findViewById<RecyclerView>(R.id.rvFilter).addItemDecoration(FilteringSpaceItemDecoration(8.dp))
        requireView().findViewById<RecyclerView>(R.id.rvFilter).isNestedScrollingEnabled = false
    }

    private fun getMoreLeads() {
        val visibleItemCount: Int = layoutManager.childCount
        val totalItemCount: Int = layoutManager.itemCount
        val firstVisibleItemPosition: Int = layoutManager.findFirstVisibleItemPosition()

        if (!isLoading && !isLastPage) {
            // Loads only when the last visible row reaches the end and at least 10 rows are
            // present. The adapter must also hold fewer rows than totalLeadsCount. For example, 10
            // rows with a count of 25 moves page from 0 to 1, but 25 rows with a count of 25 loads
            // nothing.
            if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                && firstVisibleItemPosition >= 0
                && totalItemCount >= 10
                && (adapter.leads?.size ?: 0) < totalLeadsCount
            ) {
                // Set before the request so repeated scroll events cannot start a second load.
                // setLeads clears it after rows were added, and refreshLeads when it starts over.
                isLoading = true
                // The page lives in the shared filter object that getLeadsByStatus passes to the
                // controller.
                LeadFilter.leadFilter.page = LeadFilter.leadFilter.page + 1
                getLeadsByStatus()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The check icons are redrawn from the shared state before each reload, so changes made
        // elsewhere appear when this page returns.
        initLeadSortChecked()
        initLeadFilterChecked()
        refreshLeads()
    }

    override fun onRefresh() {
        refreshLeads()
    }

    /**
     * Puts the paging state back to its start. Clearing isLoading lets scrolling load again, and
     * clearing the adapter removes the old rows before the new request.
     */
    private fun refreshLeads() {
        itemCount = 0
        LeadFilter.leadFilter.page = 0
        isLastPage = false
        isLoading = false
        adapter.clear()
        getLeadsByStatus()
    }

    private fun getLeadsByStatus() {
        // A request still pending for an earlier filter is dropped, so its late reply cannot
        // replace the rows of this one.
        controller?.cleanUpResource()
        // The controller is given this fragment along with the status, the shared filter and the
        // chosen label.
        controller = LeadsStatusController(this)
        controller?.getLeadsByStatus(
            leadStatus,
            LeadFilter.leadFilter,
            statusLabelId
        )
    }

    private fun initLeadFilterChecked() {
        if (!isAdded) return
        // The filter check icon shows only when filterBy is something other than APIConstants.ALL.
        if (LeadFilter.leadFilter.filterBy == APIConstants.ALL) {
            requireView().findViewById<ImageView>(R.id.check_filter).visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.check_filter).visibility = View.VISIBLE
        }
    }

    private fun initLeadSortChecked() {
        if (!isAdded) return
        // The sort check icon shows only when the sort condition is not descending.
        if (LeadFilter.leadFilter.sortCondition == APIConstants.SORT_BY_DESC) {
            requireView().findViewById<ImageView>(R.id.check_sort).visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.check_sort).visibility = View.VISIBLE
        }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.latest_to_oldest -> {
                // Each menu item sets the sort condition, then loads a new MyLeadsFragment with
                // the activity's selectedIndex and this page's keyword.
                LeadFilter.leadFilter.sortCondition = APIConstants.SORT_BY_DESC
                (activity as MainActivity).loadFragment(
                    MyLeadsFragment(
                        (activity as MainActivity).selectedIndex,
                        this@LeadsStatusFragment.keyword
                    )
                )
            }
            R.id.oldest_to_latest -> {
                LeadFilter.leadFilter.sortCondition = APIConstants.SORT_BY_ASC
                (activity as MainActivity).loadFragment(
                    MyLeadsFragment(
                        (activity as MainActivity).selectedIndex,
                        this@LeadsStatusFragment.keyword
                    )
                )
            }
        }
        // Returns true for every item, including ids that match neither branch.
        return true
    }

    fun setLeads(resp: BasePaginationResp<ArrayList<Lead>>) {
        if (!isAdded) return
        // The chips and the header count are updated first, even when the reply holds no rows.
        showFilteringLead(resp.countLeadStatusAgent)
        requireView().findViewById<TextView>(R.id.tvLeadsCount).text =
            String.format(
                resources.getString(R.string.count_leads),
                resp.count.toString()
            )
        // An empty first page shows the empty view and clears rows; an empty later page keeps the
        // rows already loaded. Both return before the total count and loading flag are updated.
        if (resp.data.isNullOrEmpty()) {
            if (LeadFilter.leadFilter.page != 0) return
            setEmptyLeads()
            adapter.clear()
            return
        }

        requireView().findViewById<View>(R.id.empty_leads).visibility = View.GONE
        // A null count becomes 0, which stops getMoreLeads from paging further.
        totalLeadsCount = resp.count ?: 0
        requireView().findViewById<TextView>(R.id.count_leads).text = String.format(
            resources.getString(R.string.count_leads),
            resp.count.toString()
        )
        resp.data?.let {
            // Page 0 clears the rows again, so a first page replaces the list instead of adding to
            // it.
            if (LeadFilter.leadFilter.page == 0) adapter.clear()
            adapter.addItems(it)
        }
        isLoading = false
    }

    private fun showFilteringLead(countList: List<BasePaginationResp.CountLeadStatusAgent>) {
        // The chips are replaced with the per-status counts from the reply.
        filteringLeadAdapter.submitList(countList)
    }

    /**
     * True hides the list behind the running shimmer and hides the empty view. False stops the
     * shimmer, shows the list and ends the pull to refresh spinner.
     */
    fun showLoading(isShow: Boolean) {
        if (!isAdded) return
        if (isShow) {
            requireView().findViewById<RecyclerView>(R.id.recycler_leads).visibility = View.INVISIBLE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_leads).startShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_leads).visibility =
                View.VISIBLE
            // Brought to the front so the shimmer draws above the other views in its parent.
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_leads).bringToFront()
            requireView().findViewById<View>(R.id.empty_leads).visibility = View.GONE
        } else {
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_leads).stopShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_leads).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_leads).visibility = View.VISIBLE
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_leads).isRefreshing = false
        }
    }

    fun showToast(message: String) {
        if (!isAdded) return
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * The empty view stays visible until a later showLoading(true) or a non-empty setLeads hides
     * it.
     */
    fun setEmptyLeads() {
        if (!isAdded) return
        requireView().findViewById<View>(R.id.empty_leads).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.recycler_leads).visibility = View.GONE
    }


    /**
     * Writes the dialog's choices into the shared filter, then reloads from page 0. A null sort
     * value leaves the current one unchanged.
     */
    private val filterListener = object : LeadFilterDialogFragment.OnButtonClickListener {
        override fun onButtonClick(selectedFilter: String, selectedSortCondition: Int?, selectedSortBy: Int?) {
            LeadFilter.leadFilter.filterBy = selectedFilter.toString()
            selectedSortBy?.let { LeadFilter.leadFilter.sortBy = it }
            selectedSortCondition?.let { LeadFilter.leadFilter.sortCondition = it }
            refreshLeads()
        }
    }
}
