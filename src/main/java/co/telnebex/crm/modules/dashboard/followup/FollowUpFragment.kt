/*
 * Shows a paged list of follow-up leads of one type and lets the user toggle a follow-up's status.
 * onResume resets to page 1 with an empty adapter list and calls getFollowUp. getFollowUp makes a
 * controller, which calls back into showLoading, setLeadsFollowUpItem or setEmptyFollowUp.
 * Scrolling to the bottom calls getMoreLogs, which fetches the next page while no load is pending
 * and fewer items are held than the server's total. A tap on a row's check icon reaches
 * onChangesStatus through the adapter listener and asks for confirmation before the status
 * changes. baseActivity is set in onAttach and must exist before onCreateView builds the adapter.
 */
package co.telnebex.crm.modules.dashboard.followup

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import co.telnebex.crm.R
import co.telnebex.crm.constants.Constants
import co.telnebex.crm.data.model.FollowUp
import co.telnebex.crm.data.model.response.BasePaginationResp
import co.telnebex.crm.modules.base.BaseActivity
import kotlinx.android.synthetic.main.fragment_follow_up.*
import java.util.ArrayList

class FollowUpFragment(val type: String = "today") : Fragment(), FollowUpLeadAdapter.AdapterListener {

    /**
     * Set when a further page is requested and cleared only in setLeadsFollowUpItem; while true,
     * getMoreLogs requests nothing.
     */
    private var isLoading: Boolean = false
    lateinit var baseActivity: BaseActivity
    private lateinit var adapter: FollowUpLeadAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private var page: Int = 1
    private var perPage: Int = 10
    /**
     * Total item count reported by the server; paging stops once the adapter holds this many
     * items.
     */
    private var totalLogsCount: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        adapter = FollowUpLeadAdapter(baseActivity)
        adapter.setAdapterListener(this)
        return inflater.inflate(R.layout.fragment_follow_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        layoutManager = LinearLayoutManager(context)
        recycler_follow_up.layoutManager = layoutManager
        recycler_follow_up.setHasFixedSize(true)
        recycler_follow_up.adapter = adapter

        // Load the next page once the scroll view reaches its bottom while scrolling down
        nested_scrollview.setOnScrollChangeListener { v: NestedScrollView, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
            if (v.getChildAt(v.childCount - 1) != null) {
                // Reaching the bottom means scrollY is at least the child's height minus the
                // viewport's height, e.g. 2000 - 800 = 1200. The scrollY > oldScrollY check
                // ignores upward scrolls.
                if (scrollY >= v.getChildAt(v.childCount - 1).measuredHeight - v.measuredHeight &&
                        scrollY > oldScrollY) {
                    getMoreLogs()
                }
            }
        }
    }

    private fun getMoreLogs() {
        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

        // A request needs the last item in view, a valid first position and at least 10 items. For
        // example, with 5 visible from position 6 of 11 items, 5 + 6 >= 11 passes.
        if (!isLoading && visibleItemCount + firstVisibleItem >= totalItemCount && firstVisibleItem >= 0 && totalItemCount >= 10) {
            if (adapter.leadsFollowUp.size < totalLogsCount) {
                isLoading = true
                // Page moves on before the call, so the controller asks for the next page, e.g.
                // page 2 when 10 of 23 are held.
                page++
                getFollowUp()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume starts again from the first page, with an empty list.
        page = 1
        // A fresh list drops items from earlier pages, so page 1 is not appended onto the old
        // items.
        adapter.leadsFollowUp = ArrayList()
        getFollowUp()
    }

    fun getFollowUp() {
        // A new controller bound to this fragment is built for each fetch.
        val followUpController = FollowUpController(this)
        followUpController.getFollowUpLeads(type, page, perPage)
    }

    fun setLeadsFollowUpItem(resp: BasePaginationResp<ArrayList<FollowUp>>) {
        // It runs on the UI thread because it changes the adapter and views. A null count keeps
        // the previous total.
        baseActivity.runOnUiThread {
            resp.count?.let {
                totalLogsCount = it
            }
            isLoading = false
            // Null or empty data shows the empty state and appends nothing.
            resp.data?.let {
                if (it.size != 0) {
                    adapter.addItems(it)
                } else {
                    setEmptyFollowUp()
                }
            } ?: kotlin.run {
                setEmptyFollowUp()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        baseActivity = context as BaseActivity
    }

    fun showLoading(isShow: Boolean) {
        // Controller callbacks can arrive after the fragment is detached, so the views are touched
        // only while it is added.
        if (isAdded) {
            if (isShow) {
                recycler_follow_up.visibility = View.INVISIBLE
                loadingView.start()
                loading.visibility = View.VISIBLE
                empty_dashboard.visibility = View.GONE
            } else {
                // The empty view is left as it is here, so setEmptyFollowUp called after this call
                // still shows.
                loadingView.stop()
                loading.visibility = View.GONE
                recycler_follow_up.visibility = View.VISIBLE
            }
        }
    }

    fun showToast(message: String) {
        if (isAdded) {
            Toast.makeText(this.context, message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onChangesStatus(view: View, followUp: FollowUp) {
        // This local type, which shadows the fragment's list type, is the status to send. An item
        // that is in progress is marked done, and any other status, including null, goes back to
        // in progress with the cancel message.
        var type = Constants.FOLLOW_UP_INPROGRESS
        var desc = getString(R.string.message_follow_up_cancel_done)
        followUp.followUpStatus?.let {
            if (it == Constants.FOLLOW_UP_INPROGRESS) {
                type = Constants.FOLLOW_UP_DONE
                desc = getString(R.string.message_follow_up_mark_done)
            }
        }
        val builder = AlertDialog.Builder(baseActivity)

        builder.setTitle(getString(R.string.follow_up))
        builder.setMessage(desc)
        builder.setCancelable(true)

        builder.setPositiveButton("OK") { dialogInterface: DialogInterface, i: Int ->
            val followUpController = FollowUpController(this)
            followUpController.changesStatus(followUp, type)
        }

        builder.setNegativeButton("Cancel") { dialogInterface: DialogInterface, i: Int ->
            dialogInterface.cancel()
        }

        val alertDialog = builder.create()
        alertDialog.show()
    }

    fun setEmptyFollowUp() {
        if (isAdded) {
            // The list is removed from the layout until showLoading(true) makes it visible again.
            empty_dashboard.visibility = View.VISIBLE
            recycler_follow_up.visibility = View.GONE
        }
    }
}
