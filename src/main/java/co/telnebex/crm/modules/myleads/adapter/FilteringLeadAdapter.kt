/*
 * Shows lead-status counts as a list of filter chips in which at most one row is selected, tracked
 * by its position in focusedItem. A tap selects a row or, on the row already selected, clears the
 * selection. D-pad up and down move the selection one row at a time. Each tap reports the row's
 * item to the listener together with a flag that is true when the tap cleared the selection.
 */
package co.telnebex.crm.modules.myleads.adapter

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import co.telnebex.crm.R
import co.telnebex.crm.data.model.response.BasePaginationResp.CountLeadStatusAgent

class FilteringLeadAdapter(
    private val listener: (CountLeadStatusAgent, Boolean) -> Unit
):
    ListAdapter<CountLeadStatusAgent, FilteringLeadAdapter.ViewHolder>(FilteringLeadItemDiffCallback()){

    class FilteringLeadItemDiffCallback : DiffUtil.ItemCallback<CountLeadStatusAgent>() {

        /**
         * Both checks use equals, so any difference equals can see makes a row count as removed
         * and re-added rather than changed in place.
         */
        override fun areItemsTheSame(oldItem: CountLeadStatusAgent, newItem: CountLeadStatusAgent): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: CountLeadStatusAgent, newItem: CountLeadStatusAgent): Boolean {
            return oldItem == newItem
        }
    }

    /**
     * -1 means no row is selected; otherwise it is the adapter position of the selected row.
     */
    var focusedItem = -1
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)


        // Key-up events and other keys return false and pass on; an arrow press is consumed only
        // when the selection actually moved.
        recyclerView.setOnKeyListener { _, keyCode, event ->
            val lm = recyclerView.layoutManager
            when {
                event.action != KeyEvent.ACTION_DOWN -> false
                keyCode == KeyEvent.KEYCODE_DPAD_UP -> lm != null && tryMoveSelection(lm, -1)
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> lm != null && tryMoveSelection(lm, 1)
                else -> false
            }
        }
    }

    private fun tryMoveSelection(lm: RecyclerView.LayoutManager, direction: Int): Boolean {
        // With four rows and focusedItem 3, down gives 4 and fails; from -1, down gives 0 and
        // selects the first row, while up gives -2 and fails.
        val tryFocusItem = focusedItem + direction

        // If still within valid bounds, move the selection, notify to redraw, and scroll
        if (tryFocusItem in 0 until itemCount) {
            notifyItemChanged(focusedItem)
            focusedItem = tryFocusItem
            notifyItemChanged(focusedItem)
            lm.scrollToPosition(focusedItem)
            return true
        }

        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return ViewHolder(inflater.inflate(R.layout.item_filtering_lead, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position), focusedItem == position)

        holder.itemView.setOnClickListener {
            // The row's current place, read at tap time: a newer list may have moved it since bind.
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            notifyItemChanged(focusedItem)
            // Tapping a different row selects it; tapping the selected row clears the selection
            // and redraws every row.
            if (focusedItem != position) {
                focusedItem = position
                notifyItemChanged(focusedItem)
            } else {
                focusedItem = -1
                notifyDataSetChanged()
            }

            // With row 2 selected, tapping row 2 sends its item with true, while tapping row 5
            // instead sends row 5's item with false.
            listener(getItem(position), focusedItem == -1)
        }
    }

    class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: CountLeadStatusAgent, isSelected: Boolean) {
            view.findViewById<TextView>(R.id.tvLeadCount).text = item.total.toString()
            view.findViewById<TextView>(R.id.tvLabelName).text = item.name

            // Both branches set the background and both text colors, so a recycled view keeps no
            // style from its last row.
            if (isSelected) {
                view.findViewById<ConstraintLayout>(R.id.viewFilter).setBackgroundResource(R.drawable.bg_filtering_lead)
                view.findViewById<TextView>(R.id.tvLeadCount).setTextColor(ContextCompat.getColor(view.context, R.color.filteringBlueColor))
                view.findViewById<TextView>(R.id.tvLabelName).setTextColor(ContextCompat.getColor(view.context, R.color.filteringBlueColor))
            } else {
                view.findViewById<ConstraintLayout>(R.id.viewFilter).setBackgroundResource(R.drawable.bg_unselected_filtering_lead)
                view.findViewById<TextView>(R.id.tvLeadCount).setTextColor(ContextCompat.getColor(view.context, R.color.itemFilterTextColor))
                view.findViewById<TextView>(R.id.tvLabelName).setTextColor(ContextCompat.getColor(view.context, R.color.itemFilterTextColor))
            }
        }
    }
}
