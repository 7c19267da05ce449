/*
 * Shows leads in a RecyclerView, one card per lead, with an optional loading row at the end while
 * more leads are fetched. The loading row is a blank Lead appended to the same list while
 * isLoaderVisible is set, and getItemViewType maps the last position to the loading layout only in
 * that state. Callers should call addLoading before a fetch and removeLoading before addItems, so
 * that the placeholder leaves from the end and new leads follow the real ones. A null list counts
 * as empty: the item count is zero and changes to the list are skipped.
 */
package co.telnebex.crm.modules.myleads

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import co.telnebex.crm.R
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.modules.myleads.details.LeadDetailsActivity
import co.telnebex.crm.utils.DateUtils
import co.telnebex.crm.utils.gone
import co.telnebex.crm.utils.visible
import com.github.loadingview.LoadingView

/**
 * The list passed in is used and changed in place, so the caller's list sees every addition and
 * removal.
 */
class LeadAdapter(var leads: ArrayList<Lead>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var VIEW_TYPE_LOADING = 0
    private val VIEW_TYPE_NORMAL = 1
    /**
     * True between addLoading and removeLoading; while it is set, the last list entry is the
     * placeholder rather than a real lead.
     */
    private var isLoaderVisible = false

    companion object {
        private const val DROP = "drop"
        private const val WON = "won"
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LeadViewHolder) {
            val item = leads?.get(position)
            holder.name.text = item?.name
            holder.phone.text = item?.telephone
            holder.budget.text = item?.budget
            holder.lastAction.text = item?.run {
                String.format(
                    holder.itemView.context.resources.getString(R.string.last_action),
                    getLastAction(
                        this, holder.itemView.context
                    )
                )
            }
            if (item?.nextAction == null) {
                holder.nextAction.visibility = View.GONE
            } else {
                holder.nextAction.visibility = View.VISIBLE
                holder.nextAction.text = item?.nextAction.toString()
            }
            // A missing project name shows as a dash.
            holder.project.text = item?.projectName ?: "-"

            // The listener is set again on every bind, so a recycled view opens the lead it
            // currently shows.
            holder.itemView.setOnClickListener(View.OnClickListener {
                item?.run {
                    LeadDetailsActivity.start(holder.itemView.context, item)
                }
            })

            // The coloured tag is hidden when either the lead status label or the status label
            // equals drop or won, ignoring case, or when the agent status has no colour. Only
            // otherwise is the colour parsed and the agent status name shown; for example, a
            // status label of "Won" hides the tag even when a colour is set.
            if (item?.leadStatus?.statusLabel?.equals(DROP, true) == true || item?.leadStatus?.statusLabel?.equals(
                    WON,
                    true
                ) == true || item?.status?.statusLabel?.equals(DROP, true) == true || item?.status?.statusLabel?.equals(
                    WON,
                    true
                ) == true || item?.leadStatusAgent?.color.isNullOrEmpty()
            ) {
                holder.cardLabel.gone()
            } else {
                holder.cardLabel.setCardBackgroundColor(Color.parseColor(item?.leadStatusAgent?.color))
                holder.label.text = item?.leadStatusAgent?.name
                holder.cardLabel.visible()
            }
        }
    }

    /**
     * Only the first non-null field among actionLogTime, updatedTime and createdDate is used. If
     * DateUtils.getLongTime returns null for it, the result is null and the later fields are not
     * tried. For example, when actionLogTime is null and both others are set, updatedTime decides.
     * A dash is returned only when all three are null.
     */
    private fun getLastAction(item: Lead, context: Context): String? {
        return if (item.actionLogTime != null) DateUtils.getLongTime(
            item.actionLogTime, "yyyy-MM-dd HH:mm:ss"
        )?.toLong()?.let { DateUtils.getTimeAgo(context, it) }
        else if (item.updatedTime != null) DateUtils.getLongTime(
            item.updatedTime, "yyyy-MM-dd HH:mm:ss"
        )?.toLong()?.let { DateUtils.getTimeAgo(context, it) }
        else if (item.createdDate != null) DateUtils.getLongTime(
            item.createdDate, "yyyy-MM-dd HH:mm:ss"
        )?.toLong()?.let { DateUtils.getTimeAgo(context, it) }
        else "-"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than loading gets a lead card, so an unknown type still produces a
        // LeadViewHolder.
        return if (viewType == VIEW_TYPE_LOADING) {
            LoadingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.loading, parent, false))
        } else if (viewType == VIEW_TYPE_NORMAL) {
            LeadViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_leads_new, parent, false))
        } else {
            LeadViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_leads_new, parent, false))
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (isLoaderVisible) {
            // With the loader showing and five leads plus the placeholder, the size is 6, so
            // position 5 gets the loading layout and positions 0 to 4 get lead cards.
            if (position == (leads?.size ?: 0) - 1) {
                VIEW_TYPE_LOADING
            } else {
                VIEW_TYPE_NORMAL
            }
        } else {
            VIEW_TYPE_NORMAL
        }
    }

    /**
     * Appends after whatever is in the list, including the loading placeholder if removeLoading
     * has not run yet, and then redraws the whole list.
     */
    fun addItems(leads: List<Lead>) {
        this.leads?.addAll(leads)
        notifyDataSetChanged()
    }

    fun addLoading() {
        isLoaderVisible = true
        // Placeholder item shown as the loading row
        leads?.add(Lead())
        // Notifies only the new last position, so the loading row is inserted without rebinding
        // the existing cards.
        notifyItemInserted((leads?.size ?: 0) - 1)
    }

    fun removeLoading() {
        isLoaderVisible = false
        // Assumes the placeholder from addLoading is still last, because whatever sits at the end
        // is removed, whether it is a placeholder or a lead.
        val position: Int = (leads?.size ?: 0) - 1
        getItem(position)
        leads?.removeAt(position)
        notifyItemRemoved(position)
    }

    private fun getItem(position: Int): Lead? {
        return leads?.get(position)
    }

    inner class LeadViewHolder : RecyclerView.ViewHolder {
        val name: TextView
        val phone: TextView
        val budget: TextView
        val project: TextView
        val nextAction: TextView
        val lastAction: TextView
        val label: TextView
        val cardLabel : CardView

        constructor(itemView: View) : super(itemView) {
            name = itemView.findViewById(R.id.tvName)
            phone = itemView.findViewById(R.id.tvPhone)
            budget = itemView.findViewById(R.id.tvBudget)
            project = itemView.findViewById(R.id.tvProjectName)
            lastAction = itemView.findViewById(R.id.tvLastAction)
            nextAction = itemView.findViewById(R.id.tvNextAction)
            label = itemView.findViewById(R.id.tvTag)
            cardLabel = itemView.findViewById(R.id.cvTag)
        }
    }

    /**
     * Its LoadingView is looked up here, but onBindViewHolder does not bind it, because it skips
     * holders of this type.
     */
    inner class LoadingViewHolder : RecyclerView.ViewHolder {
        val loading: LoadingView?

        constructor(itemView: View) : super(itemView) {
            loading = itemView.findViewById(R.id.loadingView)
        }
    }

    override fun getItemCount(): Int {
        return leads?.size ?: 0
    }

    /**
     * Empties the shared list but leaves isLoaderVisible unchanged, so if the flag was set, the
     * last item of the next list is drawn as the loading row.
     */
    fun clear() {
        leads?.clear()
        notifyDataSetChanged()
    }
}
