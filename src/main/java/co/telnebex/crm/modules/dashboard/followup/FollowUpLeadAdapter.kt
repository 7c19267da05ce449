/*
 * Binds FollowUp items to item_follow_up rows, each with a name label, a reformatted date, a time
 * and a check icon. leadsFollowUp backs the list; the fragment replaces it on reload, and addItems
 * appends a page and redraws every row. Tapping a row opens the lead's details. Tapping the check
 * icon goes through the view holder, itself an AdapterListener, to the listener given to
 * setAdapterListener. The icon is shown only for viewing and follow-up actions.
 */
package co.telnebex.crm.modules.dashboard.followup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import co.telnebex.crm.R
import co.telnebex.crm.constants.Constants
import co.telnebex.crm.data.model.FollowUp
import co.telnebex.crm.helpers.ActionLogHelper
import co.telnebex.crm.modules.base.BaseActivity
import co.telnebex.crm.modules.myleads.details.LeadDetailsActivity
import co.telnebex.crm.utils.DateUtils
import java.util.ArrayList

class FollowUpLeadAdapter(val activity: BaseActivity): RecyclerView.Adapter<FollowUpLeadAdapter.FollowUpLeadViewHolder>() {

    var leadsFollowUp = ArrayList<FollowUp>()
    private var adapterListener: AdapterListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowUpLeadViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_follow_up, parent, false)
        return  FollowUpLeadViewHolder(view)
    }

    override fun onBindViewHolder(holder: FollowUpLeadViewHolder, position: Int) {
        val leadFollowUp = leadsFollowUp[position]

        holder.name.text = getLogName(leadFollowUp)
        // The date is reformatted from DateUtils.FORMAT_yyyyMMdd to FORMAT_ddMMMMyyyyy, while the
        // time is shown as received.
        holder.date.text = DateUtils.formatDate(leadFollowUp.actionDate, DateUtils.FORMAT_yyyyMMdd, DateUtils.FORMAT_ddMMMMyyyyy)
        holder.time.text = leadFollowUp.actionTime
        // Only FOLLOW_UP_DONE shows the checked vector; any other status, null included, shows the
        // unchecked icon.
        if (leadFollowUp.followUpStatus == Constants.FOLLOW_UP_DONE) {
            val drawable = VectorDrawableCompat.create(holder.itemView.context.resources, R.drawable.ic_checked, holder.itemView.context.theme)
            holder.checked.setImageDrawable(drawable)
        } else {
            holder.checked.setImageResource(R.drawable.ic_unchecked)
        }

        // Holders are recycled, so both click listeners are set again on each bind to capture the
        // item at this position.
        holder.checked.setOnClickListener {
            holder.onChangesStatus(holder.itemView, leadFollowUp)
        }

        holder.itemView.setOnClickListener {
            // lead must be non-null here, or !! throws on the tap.
            LeadDetailsActivity.start(activity, leadFollowUp.lead!!)
        }

        // A null actionId or any other action hides the icon as INVISIBLE, so the row keeps its
        // space.
        val supportChangeAction = leadFollowUp.actionId != null && (leadFollowUp.actionId == Constants.ACTION_VIEWING || leadFollowUp.actionId == Constants.ACTION_FOLLOW_UP)

        if (supportChangeAction) {
            holder.checked.visibility = View.VISIBLE
        } else {
            holder.checked.visibility = View.INVISIBLE
        }
    }

    /**
     * A non-empty action string is put before the lead's name with a space. With no actionId or an
     * empty action string, the name alone is shown. lead must be non-null.
     */
    private fun getLogName(item: FollowUp) : String {
        if (item.actionId == null) {
            return item.lead!!.name
        } else {
            val actionString = ActionLogHelper.getActionString(activity, item.actionId!!)
            if (actionString != "") {
                return "$actionString ${item.lead!!.name}"
            } else {
                return item.lead!!.name
            }
        }
    }

    override fun getItemCount(): Int {
        return leadsFollowUp.size
    }

    fun setAdapterListener(listener: AdapterListener) {
        adapterListener = listener
    }

    fun addItems(data: ArrayList<FollowUp>) {
        leadsFollowUp.addAll(data)
        // Every row is rebound, not only the appended range.
        notifyDataSetChanged()
    }

    /**
     * Declared inner so that it can reach adapterListener. It forwards taps, and they do nothing
     * when no listener is set.
     */
    inner class FollowUpLeadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), AdapterListener {
        val name: TextView = itemView.findViewById(R.id.name)
        val date: TextView = itemView.findViewById(R.id.date)
        val time: TextView = itemView.findViewById(R.id.time)
        val checked: ImageView = itemView.findViewById(R.id.checked)

        override fun onChangesStatus(view: View, followUp: FollowUp) {
            adapterListener?.onChangesStatus(view, followUp)
        }
    }

    interface AdapterListener {
        fun onChangesStatus(view: View, followUp: FollowUp)
    }
}
