/*
 * Turns a list of ActionLog entries into rows of item_action_log. Each row gets a label and icon
 * picked by actionId, the actionString text, a relative time parsed from createdTime and a done
 * flag. Rows are built in onCreateViewHolder and filled in onBindViewHolder, which passes each
 * row's item to the listener on click. The list can be null, which gives zero rows. addItems
 * appends a page to it and redraws every row.
 */
package co.telnebex.crm.modules.myleads.details.actionlogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.telnebex.crm.R
import co.telnebex.crm.constants.Constants
import co.telnebex.crm.data.model.ActionLog
import co.telnebex.crm.utils.DateUtils
import co.telnebex.crm.utils.gone
import co.telnebex.crm.utils.visible

/**
 * The list is kept by reference, so addItems appends into the same ArrayList the caller passed in.
 * Assigning a new list to items does not by itself tell the RecyclerView to redraw.
 */
class ActionLogAdapter(var items: ArrayList<ActionLog>?) :
    RecyclerView.Adapter<ActionLogAdapter.ActionLogViewHolder>() {
    /**
     * Optional; while it is null, taps on a row do nothing.
     */
    var listener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionLogViewHolder {
        // The parent is passed so the row gets layout params from the RecyclerView, and
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_action_log, parent, false)
        return ActionLogViewHolder(view)
    }

    /**
     * Sets the label and icon from actionId. A null item or an id matching no branch clears both
     * views, and desc is set in every case.
     */
    private fun initLogDesc(holder: ActionLogViewHolder, item: ActionLog?, context: Context) {
        // The same holder is reused for other items, so every branch sets both the label and the
        // icon rather than leaving the previous row's values.
        when (item?.actionId) {
            Constants.ACTION_NOTE -> {
                holder.type.text = context.getString(R.string.notes)
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_event_note_black
                    )
                )
            }
            Constants.ACTION_WHATSAPP -> {
                holder.type.text = context.getString(R.string.whatsapp)
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_whatsapp_black
                    )
                )
            }
            Constants.ACTION_CALL -> {
                holder.type.text = context.getString(R.string.call)
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_local_phone_black
                    )
                )
            }
            Constants.ACTION_MESSAGE -> {
                holder.type.text = context.getString(R.string.message)
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_message_black
                    )
                )
            }
            Constants.ACTION_VIEWING -> {
                holder.type.text = context.getString(R.string.schedule_viewing)
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_time_black
                    )
                )
            }
            // Shares ic_time_black with ACTION_VIEWING, so only the label tells a finished viewing
            // from a scheduled one.
            Constants.ACTION_FINISH_VIEWING -> {
                holder.type.text = context.getString(R.string.finish_viewing)
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_time_black
                    )
                )
            }
            // This branch and every branch after it use ic_event_available_black, so for these
            // actions the label alone tells the rows apart.
            Constants.ACTION_FOLLOW_UP -> {
                holder.type.text = context.getString(R.string.follow_up)
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_event_available_black
                    )
                )
            }
            Constants.ACTION_INPROGRESS -> {
                holder.type.text = context.getString(R.string.lead_accepted)
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_event_available_black
                    )
                )
            }
            Constants.ACTION_CLOSE -> {
                holder.type.text = context.getString(R.string.lead_close)
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_event_available_black
                    )
                )
            }
            Constants.ACTION_DROP -> {
                holder.type.text = context.getString(R.string.lead_drop)
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_event_available_black
                    )
                )
            }
            Constants.ACTION_DISTRIBUTE -> {
                holder.type.text = context.getString(R.string.lead_distribute)
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_event_available_black
                    )
                )
            }
            Constants.ACTION_FOLLOW_UP_DONE -> {
                holder.type.text = context.getString(R.string.schedule_mark_as_done)
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_event_available_black
                    )
                )
            }
            Constants.ACTION_SITE_VISIT -> {
                holder.type.text = context.getString(R.string.site_visit)
                holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_event_available_black
                    )
                )
            }
            else -> {
                // Clearing both views matters because a recycled row would otherwise keep the
                // label and icon of the item it showed before.
                holder.type.text = null
                holder.icon.setImageDrawable(null)
            }
        }
        // Set outside the when, so an unknown actionId still shows its description text.
        holder.desc.text = item?.actionString
    }

    override fun onBindViewHolder(holder: ActionLogViewHolder, position: Int) {
        // items is null only when getItemCount reports zero rows, so a bound row normally has its
        // item; get throws if position is out of range.
        val item: ActionLog? = items?.get(position)
        val context = holder.itemView.context
        initLogDesc(holder, item, context)
        // The flag view is looked up on every bind instead of being kept in ActionLogViewHolder
        // like the other views.
        val flag = holder.itemView.findViewById<TextView>(R.id.tvFlag)
        // Falls back to the raw timestamp when it cannot be parsed
        holder.time.text = if (DateUtils.getLongTime(item?.createdTime, DATE_TIME) == null) {
            item?.createdTime
        } else {
            // Parses the string a second time; getTimeAgo gets this long value and turns it into a
            // relative label.
            val time = DateUtils.getLongTime(item?.createdTime, DATE_TIME)
            if (time == null) {
                null
            } else {
                DateUtils.getTimeAgo(context, time)
            }
        }
        // The flag is shown for isDoneFlag == true and hidden otherwise, since a recycled row may
        // still show it.
        if (item?.isDoneFlag == true) {
            flag.visible()
        } else {
            flag.gone()
        }


        // The listener is read when the tap happens, so one set after binding still receives it.
        // The item is the one captured at bind time.
        holder.itemView.setOnClickListener {
            listener?.onItemClick(item)
        }
    }

    /**
     * A null list counts as zero rows, so onBindViewHolder is never asked for a position.
     */
    override fun getItemCount(): Int = items?.size ?: 0

    /**
     * The four views are found once per holder and reused on every bind of that holder.
     */
    inner class ActionLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val type: TextView = itemView.findViewById(R.id.type)
        val desc: TextView = itemView.findViewById(R.id.desc)
        val time: TextView = itemView.findViewById(R.id.time)
    }

    /**
     * The item may be null, so implementations must handle a null ActionLog.
     */
    interface OnItemClickListener {
        fun onItemClick(actionLog: ActionLog?)
    }

    /**
     * Appends after the items already listed, which gives the paging order page 0, then page 1,
     * and so on. When items is null the data is dropped but the list is still refreshed.
     * notifyDataSetChanged rebinds every row instead of only the new range.
     */
    fun addItems(data: ArrayList<ActionLog>) {
        items?.addAll(data)
        notifyDataSetChanged()
    }

    companion object{
        /**
         * The pattern for parsing createdTime uses a 24-hour clock (HH), so "13:05:00" is read as
         * five past one in the afternoon.
         */
        private const val DATE_TIME = "yyyy-MM-dd HH:mm:ss"
    }
}
