package co.telnebex.crm.modules.myleads.details.actionlogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.telnebex.crm.R
import co.telnebex.crm.data.model.ActionLog
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.response.BasePaginationResp
import co.telnebex.crm.modules.myleads.details.LeadDetailsActivity
import co.telnebex.crm.modules.myleads.details.actionlogs.create.CreateLogActivity
import co.telnebex.crm.modules.myleads.details.actionlogs.details.LogDetailsActivity
import com.github.loadingview.LoadingView

class ActionLogsFragment : Fragment(), ActionLogAdapter.OnItemClickListener {
    private lateinit var adapter: ActionLogAdapter
    lateinit var lead: Lead
    /**
     * Zero-based page index. It is reset to 0 on every resume and advanced only by
     * getMoreActionLogs.
     */
    private var currentPage: Int = 0
    private var pageLimit: Int = 10
    /**
     * Set before a next-page request; cleared when that page arrives, fails or is empty, and on
     * resume.
     */
    private var isLoading = false
    /**
     * Taken from resp.count. Paging stops once the adapter holds this many items.
     */
    private var totalLogsCount: Int = 0
    private lateinit var layoutManager: LinearLayoutManager
    /** The controller of the latest request, so a reload on resume can drop one still running. */
    private var controller: ActionLogsController? = null

    override fun onItemClick(actionLog: ActionLog?) {

        LogDetailsActivity.start(context, actionLog?.id, lead.id, actionLog?.isDoneFlag)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_action_logs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host must be LeadDetailsActivity, otherwise this cast throws.
        lead = (context as LeadDetailsActivity).lead

        val btnAdd = requireView().findViewById<Button>(R.id.btn_create_log)
        btnAdd.setOnClickListener {
            CreateLogActivity.start(context,lead)
        }
        setupRecyclerView()
    }

    private fun setupRecyclerView() {

        adapter = ActionLogAdapter(ArrayList())
        adapter.listener = this
        layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler_logs).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler_logs).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler_logs).adapter = adapter

        // Loads the next page when scrolled down to the bottom of the content
        requireView().findViewById<NestedScrollView>(R.id.nested_scrollview)
            .setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
                if (v.getChildAt(v.childCount - 1) != null) {
                    // Triggers on a downward scroll that reaches the bottom, e.g. content 2000 px
                    // tall in an 800 px viewport fires at scrollY >= 1200.
                    if (scrollY >= v.getChildAt(v.childCount - 1).measuredHeight - v.measuredHeight && scrollY > oldScrollY
                    ) {
                        getMoreActionLogs()
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Reloads from the first page with a fresh list, so logs added or changed in other screens
        // appear on return. A request still running from before would land in the fresh list.
        controller?.cleanUpResource()
        currentPage = 0
        isLoading = false
        adapter.items = ArrayList()
        getActionLogs()
    }

    private fun getActionLogs() {
        controller = ActionLogsController(this)
        controller?.getActionLogsByLeadId(lead.id, currentPage, pageLimit)
    }

    private fun getMoreActionLogs() {
        val childCount = layoutManager.childCount
        val itemCount = layoutManager.itemCount
        val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
        if (!isLoading) {
            // True when the last row is on screen, e.g. 5 visible rows starting at position 5 with
            // 10 items gives 10 >= 10.
            if ((childCount + pastVisibleItems) >= itemCount && pastVisibleItems >= 0) {
                // itemCount >= pageLimit skips paging when the first page was not full. items is
                // non-null because setup and onResume both assign a list.
                if (itemCount >= pageLimit && adapter.items!!.size < totalLogsCount) {
                    isLoading = true
                    currentPage++
                    getActionLogs()
                }
            }
        }
    }

    fun showLoading(isShow: Boolean) {
        // Responses can arrive after detach, when requireView would throw.
        if (!isAdded) {
            return
        }
        if (isShow) {
            requireView().findViewById<LoadingView>(R.id.loadingView).start()
            requireView().findViewById<View>(R.id.loading).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.loading).bringToFront()
            requireView().findViewById<RecyclerView>(R.id.recycler_logs).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<LoadingView>(R.id.loadingView).stop()
            requireView().findViewById<View>(R.id.loading).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_logs).visibility = View.VISIBLE
        }
    }

    fun showToastMessage(message: String) {
        context?.let {
            Toast.makeText(it, message, Toast.LENGTH_LONG).show()
        }
    }

    fun initLogs(resp: BasePaginationResp<ArrayList<ActionLog>>) {
        // An empty page goes to showEmptyLogs.
        if (resp.data == null || resp.data!!.size == 0) {
            showEmptyLogs()
        } else {
            // count must be present whenever data is non-empty.
            totalLogsCount = resp.count!!
            adapter.addItems(resp.data!!)
            isLoading = false
            // A page with logs hides the empty state that an earlier empty page showed.
            view?.findViewById<View>(R.id.empty_logs)?.visibility = View.GONE
        }
    }

    fun showEmptyLogs() {
        // A next page that fails or comes back empty keeps the logs already listed, and the next
        // scroll asks for that page again.
        if (isLoading) {
            isLoading = false
            currentPage--
            return
        }
        if (!isAdded) {
            return
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_logs).visibility = View.GONE
        requireView().findViewById<View>(R.id.empty_logs).visibility = View.VISIBLE
    }
}
