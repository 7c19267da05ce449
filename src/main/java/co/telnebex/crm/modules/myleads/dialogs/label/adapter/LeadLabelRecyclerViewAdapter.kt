/*
 * Shows Label items as tappable rows and passes the tapped row's Label to the constructor
 * callback. The ListAdapter diffs each submitted list with LabelItemDiffCallback. onBindViewHolder
 * hands each item and the callback to LabelViewHolder.bind, which puts optionName in both text
 * views and tints the card with optionColor.
 */
package co.telnebex.crm.modules.myleads.dialogs.label.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import co.telnebex.crm.R
import co.telnebex.crm.data.model.response.Label

class LeadLabelRecyclerViewAdapter(
    private val listener: (Label) -> Unit
) : ListAdapter<Label, LeadLabelRecyclerViewAdapter.LabelViewHolder>(LabelItemDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelViewHolder =
        LabelViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_label_lead, parent, false)
        )

    override fun onBindViewHolder(holder: LabelViewHolder, position: Int) {
        holder.bind(getItem(position), listener)
    }

    /**
     * Both checks use Label's equals, so an item whose equals result changes is treated as removed
     * and reinserted rather than updated in place.
     */
    class LabelItemDiffCallback : DiffUtil.ItemCallback<Label>() {

        override fun areItemsTheSame(
            oldItem: Label,
            newItem: Label
        ): Boolean = oldItem == newItem

        override fun areContentsTheSame(
            oldItem: Label,
            newItem: Label
        ): Boolean = oldItem == newItem
    }

    class LabelViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(
            data: Label,
            listener: (Label) -> Unit
        ) {

            view.findViewById<TextView>(R.id.tvLabel).text = data.optionName
            view.findViewById<TextView>(R.id.tvTag).text = data.optionName
            // optionColor must be a string that Color.parseColor accepts, such as "#RRGGBB"; any
            // other value makes it throw IllegalArgumentException during binding.
            view.findViewById<CardView>(R.id.cvTag).setCardBackgroundColor(Color.parseColor(data.optionColor))
            itemView.setOnClickListener {
                listener(data)
            }
        }
    }
}
