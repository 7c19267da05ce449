/*
 * Lists lead statuses as single-choice radio rows grouped under category headers, with an editable
 * row for items whose isOther is true. getItemViewType picks the layout for each item.
 * LeadStatusViewHolder shows a header where actionType changes and colours a tag by actionType.
 * OtherStatusViewHolder gives its item the previous item's actionType and reports each edit. Both
 * holders share mSelectedItem through the inner OnClickListener, which reports the item, records
 * the new selection and rebinds the previously selected row so its radio clears.
 */
package co.telnebex.crm.modules.myleads.updateleadstatus

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.telnebex.crm.R
import co.telnebex.crm.data.model.LeadStatus

class LeadStatusAdapter(
    private val items: ArrayList<LeadStatus>?,
    private val context: Context,
    private val listener: (LeadStatus) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adapter position of the checked row, shared by both holder types; -1 means no row is
     * checked. Each bind checks its radio only when its position equals this value.
     */
    var mSelectedItem = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view: View
        return if (viewType == REGULAR_VIEW_ID) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.item_lead_status, parent, false)
            LeadStatusViewHolder(view)
        } else {
            view = LayoutInflater.from(parent.context).inflate(R.layout.item_other_status_lead, parent, false)
            OtherStatusViewHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A null list or null item falls to the regular layout, because only isOther == true
        // selects OTHER_VIEW_ID.
        return if (items?.get(position)?.isOther == true) OTHER_VIEW_ID else REGULAR_VIEW_ID
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = if (items == null) null else items[position]
        when (holder) {
            is LeadStatusViewHolder -> holder.bind(item, position, listener)

            is OtherStatusViewHolder -> {
                // The other row takes id 0 and the actionType of the row above it, so it is
                // reported as part of that row's category. These writes go to the LeadStatus
                // object held in items.
                val previousItem = if (items == null) null else items[position - 1]
                item?.id = 0
                item?.actionType = previousItem?.actionType
                holder.bind(item, position, listener)
            }
        }
    }

    /**
     * Maps actionType to a header title: 0, 1 and 2 give the in-progress, won and dropped strings.
     * Null or any other value, including 3, gives empty header text.
     */
    private fun getStatusCategory(category: Int?): String {
        return when (category) {
            0 -> context.getString(R.string.in_progress)
            1 -> context.getString(R.string.won)
            2 -> context.getString(R.string.dropped)
            else -> ""
        }
    }

    override fun getItemCount(): Int = items?.size ?: 0

    companion object {
        private const val REGULAR_VIEW_ID = 1
        private const val OTHER_VIEW_ID = 2
    }

    inner class LeadStatusViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        private val radioStatus: RadioButton = itemView.findViewById(R.id.radio_status)
        val status: TextView = itemView.findViewById(R.id.status)
        private val statusTag: View = itemView.findViewById(R.id.status_tag)
        private val statusHeader: TextView = itemView.findViewById(R.id.status_header)

        fun bind(
            item: LeadStatus?, position: Int,
            listener: (LeadStatus) -> Unit
        ) {
            if (position == 0) {
                statusHeader.visibility = View.VISIBLE
                statusHeader.text = getStatusCategory(item?.actionType)
            } else {
                // A header shows wherever actionType differs from the row above, so each category
                // gets a single header only if its items are adjacent. For example, types 0,0,1
                // show headers at positions 0 and 2.
                if (item?.actionType != items?.get(position - 1)?.actionType) {
                    statusHeader.visibility = View.VISIBLE
                    statusHeader.text = getStatusCategory(item?.actionType)
                } else {
                    statusHeader.visibility = View.GONE
                }
            }

            radioStatus.isChecked = position == mSelectedItem

            radioStatus.setOnClickListener(OnClickListener(radioStatus, item, position, listener))
            status.text = item?.actionName

            // actionType 3 gets a tag colour but no header title. Values outside 0 to 3 set no
            // background here.
            when (item?.actionType) {
                0 -> statusTag.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.bg_card_inprogress
                    )
                )
                1 -> statusTag.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_card_won))
                2 -> statusTag.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.bg_card_dropped
                    )
                )
                3 -> statusTag.setBackgroundColor(ContextCompat.getColor(context, R.color.sea_blue))
            }
        }
    }

    /**
     * Built fresh on every bind, so it holds that bind's item and position. mSelectedItem and
     * notifyItemChanged belong to the enclosing adapter.
     */
    inner class OnClickListener(
        private val radioButton: RadioButton,
        private val item: LeadStatus?,
        private val position: Int,
        private val listener: (LeadStatus) -> Unit
    ) : View.OnClickListener {
        private var prevPosition = -1

        override fun onClick(v: View) {

            radioButton.setOnClickListener(null)
            item?.let { listener(it) }
            // Only the old row is rebound, because the tapped radio already shows checked. Moving
            // from row 2 to row 5 sets mSelectedItem to 5 and rebinds row 2, which unchecks
            // because 2 != 5.
            prevPosition = mSelectedItem
            mSelectedItem = position

            notifyItemChanged(prevPosition)
            radioButton.setOnClickListener(this)

        }
    }

    inner class OtherStatusViewHolder(
        private val view: View
    ) : RecyclerView.ViewHolder(view) {

        // The watcher of the last bind. It is removed before the field is refilled, so setText
        // reports nothing and watchers do not pile up on a rebound row.
        private var watcher: TextWatcher? = null

        fun bind(
            item: LeadStatus?, position: Int,
            listener: (LeadStatus) -> Unit
        ) {

            view.findViewById<RadioButton>(R.id.rbOther).isChecked = position == mSelectedItem
            view.findViewById<EditText>(R.id.etOther).removeTextChangedListener(watcher)
            view.findViewById<EditText>(R.id.etOther).setText(item?.actionName)

            view.findViewById<RadioButton>(R.id.rbOther).setOnClickListener(
                OnClickListener(
                    view.findViewById(R.id.rbOther),
                    item,
                    position,
                    listener
                )
            )

            // Each edit writes the text into the item's actionName and reports the item. The
            // caller therefore gets the typed status on every keystroke, not only on radio taps.
            watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    item?.actionName = s.toString()
                    item?.let { listener(it) }
                }
            }
            view.findViewById<EditText>(R.id.etOther).addTextChangedListener(watcher)

        }
    }
}
