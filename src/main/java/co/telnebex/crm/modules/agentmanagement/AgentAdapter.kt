/*
 * Binds a possibly null list of Agent records into RecyclerView rows, each showing the agent's
 * name, availability badge and lead counts. onCreateViewHolder inflates item_agent, and the inner
 * view holder looks up the six text views once, so onBindViewHolder only fills them in for the row
 * at each position. Row taps go to the listener field, which the owner assigns after construction;
 * while it is null, taps do nothing.
 */
package co.telnebex.crm.modules.agentmanagement

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.telnebex.crm.R
import co.telnebex.crm.data.model.Agent
import co.telnebex.crm.data.model.UserProfile

class AgentAdapter(
    private val items: ArrayList<Agent>?,
    private val context: Context
) : RecyclerView.Adapter<AgentAdapter.AgentViewHolder>() {
    var listener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgentViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.item_agent,
                    parent,
                    false
                )
        return AgentViewHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: AgentViewHolder, position: Int) {
        // Binding only happens when getItemCount returned a positive size, which means items is
        // non-null here.
        val item = items!![position]
        holder.itemView.setOnClickListener {
            listener?.onItemClick(item)
        }
        holder.name.text = item.fullName
        // The assigned figure is computed from the other three counts rather than read from the
        // model.
        holder!!.assigned.text = getAssignedCount(item)
        holder!!.inProgress.text = item.countLead?.inProgress.toString()
        holder!!.won.text = item.countLead?.won.toString()
        holder!!.dropped.text = item.countLead?.drop.toString()

        //init status
        initStatus(item.availabilityStatus, holder)

    }

    private fun initStatus(status: Int?, holder: AgentViewHolder) {
        // Null and every value other than STATUS_AVAILABLE are shown as unavailable.
        if (status == null || status != UserProfile.STATUS_AVAILABLE) {
            // unavailable status
            holder.status.text = context.getString(R.string.unavailable)
            holder.status.background = context.getDrawable(R.drawable.bg_status_dropped)

        } else {
            // available
            holder.status.text = context.getString(R.string.available)
            holder.status.background = context.getDrawable(R.drawable.bg_status_contacted)

        }
    }

    private fun getAssignedCount(item: Agent): String {
        // Sums the three lead counts: for example, 3 in progress, 2 won and 1 dropped gives "6".
        // Each !! requires countLead and all three counts to be non-null, otherwise it throws.
        return (item.countLead?.inProgress!!
                + item.countLead?.won!!
                + item.countLead?.drop!!
                ).toString()
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows, so no row is ever bound from it.
        return items?.size ?: 0
    }

    inner class AgentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.agent_name)
        val status: TextView = itemView.findViewById(R.id.status)
        val assigned: TextView = itemView.findViewById(R.id.count_assigned)
        val inProgress: TextView = itemView.findViewById(R.id.count_in_progress)
        val won: TextView = itemView.findViewById(R.id.count_won)
        val dropped: TextView = itemView.findViewById(R.id.count_dropped)
    }

    interface OnItemClickListener {
        fun onItemClick(item: Agent)
    }
}
