/*
 * Shows one row per agent group with lead counts, probability and group or project name, and lets
 * the user change a group's probability from a popup menu. Tapping a row's probability area stores
 * that row in selectedItem and opens the menu. The menu callback writes the chosen value into
 * selectedItem and passes it to AgentGroupActivity.updateAgentProbability. For that hand-off to
 * work, the context passed in must be an AgentGroupActivity.
 */
package co.telnebex.crm.modules.agentmanagement.agentgroup

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import co.telnebex.crm.R
import co.telnebex.crm.data.model.AgentGroup
import co.telnebex.crm.data.model.CountLead

class AgentGroupAdapter(private val items: ArrayList<AgentGroup>?, private val context: Context) : RecyclerView.Adapter<AgentGroupAdapter.AgentGroupViewHolder>(), PopupMenu.OnMenuItemClickListener {

    /**
     * Holds the row whose popup was opened most recently; setProbabilityAgent reads it after a
     * menu choice.
     */
    var selectedItem: AgentGroup? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgentGroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_agent_group, parent, false)
        return AgentGroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: AgentGroupViewHolder, position: Int) {
        val item = items!![position]
        // The assigned figure is the sum of the three counts, so inProgress 3, won 2 and drop 1
        // show "6"; countLead must be non-null.
        holder.assigned.text = getAssignedCount(item.countLead!!)
        holder.inProgress.text = item.countLead?.inProgress.toString()
        holder.won.text = item.countLead?.won.toString()
        holder.dropped.text = item.countLead?.drop.toString()
        holder.probability.text = "${item.probability}%"
        holder.groupName.text = item.group!!.groupName
        if (item.project?.name != null) {
            holder.projectName.visibility = View.VISIBLE
            holder.projectName.text = item.project!!.name
        } else {
            holder.projectName.visibility = View.GONE
        }

        // Rows without a userGroupId hide the probability control, so they cannot open the popup.
        holder.layoutProbability.visibility = if (item.userGroupId == null) View.GONE else View.VISIBLE
        holder.layoutProbability.setOnClickListener {
            selectedItem = item
            val popup = PopupMenu(context, it)
            popup.setOnMenuItemClickListener(this)
            popup.inflate(R.menu.probability_menu)
            popup.show()
        }
    }

    /**
     * All three counts must be non-null or this throws.
     */
    private fun getAssignedCount(item: CountLead): String {
        return (item.inProgress!! + item.won!! + item.drop!!).toString()
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return items?.size ?: 0
    }

    /**
     * Returning true marks the menu click as handled.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        setProbabilityAgent(item)
        return true
    }

    /**
     * An item id not listed in the when block leaves the probability unchanged, but the update is
     * still sent.
     */
    private fun setProbabilityAgent(item: MenuItem?) {
        when (item?.itemId) {
            R.id._100 -> selectedItem?.probability = 100
            R.id._75 -> selectedItem?.probability = 75
            R.id._50 -> selectedItem?.probability = 50
            R.id._25 -> selectedItem?.probability = 25
            R.id._0 -> selectedItem?.probability = 0
        }

        (context as AgentGroupActivity).updateAgentProbability(selectedItem!!)
    }


    inner class AgentGroupViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val assigned: TextView = itemView.findViewById(R.id.count_assigned)
        val inProgress: TextView = itemView.findViewById(R.id.count_in_progress)
        val won: TextView = itemView.findViewById(R.id.count_won)
        val dropped: TextView = itemView.findViewById(R.id.count_dropped)
        val groupName: TextView = itemView.findViewById(R.id.group_name)
        val projectName: TextView = itemView.findViewById(R.id.project_name)
        val layoutProbability: LinearLayout = itemView.findViewById(R.id.layout_prob)
        val probability: TextView = itemView.findViewById(R.id.probability)
    }
}
