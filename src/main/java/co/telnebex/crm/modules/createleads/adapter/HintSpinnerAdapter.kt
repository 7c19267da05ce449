/*
 * Spinner adapter that shows a grey hint entry in slot 0, ahead of the real labels. It is meant to
 * be filled through addAll, which prepends that entry. getView draws the closed spinner: the hint
 * has no coloured tag, while a real label gets a tag card tinted with its optionColor.
 * getDropDownView draws the open list with plain padded text and no tag. isEnabled keeps the hint
 * from being picked, and getPosition maps a label back to its row by optionValue.
 */
package co.telnebex.crm.modules.createleads.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import co.telnebex.crm.R
import co.telnebex.crm.data.model.response.Label
import co.telnebex.crm.utils.dp
import co.telnebex.crm.utils.gone
import co.telnebex.crm.utils.visible

class HintSpinnerAdapter(context: Context, private val labels: List<Label>)
    : ArrayAdapter<Label>(context, R.layout.item_spinner_label, R.id.tvLabel, labels) {
    private val mContext = context

    /**
     * Builds one list with the pick_label hint first and the given labels after it, then adds it
     * in a single call. This keeps every real label one index past its place in the input
     * collection.
     */
    override fun addAll(collection: MutableCollection<out Label>) {
        val all = arrayListOf<Label>()
        all.add(Label(optionName = mContext.resources.getString(R.string.pick_label)))
        all.addAll(collection)
        super.addAll(all)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)

        if (position == 0) {
            view.findViewById<CardView>(R.id.cvTag).gone()
            view.findViewById<TextView>(R.id.tvLabel).setTextColor(Color.GRAY)
        }
        else {
            // The text colour is reset on every non-hint row because convertView may be a recycled
            // hint view that was left grey.
            view.findViewById<TextView>(R.id.tvLabel).setTextColor(ContextCompat.getColor(view.context, R.color.mainTextColor))
            view.findViewById<CardView>(R.id.cvTag).visible()
            // A recycled hint view has its tag card gone, so the card must be made visible again
            // before it is tinted.
            view.findViewById<CardView>(R.id.cvTag).setCardBackgroundColor(Color.parseColor(getItem(position)?.optionColor))
        }

        view.findViewById<TextView>(R.id.tvLabel).text = getItem(position)?.optionName
        // The tag chip repeats the option name, so a real label shows its name both as plain text
        // and inside the coloured card.
        view.findViewById<TextView>(R.id.tvTag).text = getItem(position)?.optionName

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)

        if (position == 0) {
            view.findViewById<TextView>(R.id.tvLabel).setTextColor(Color.GRAY)
        }
        else {
            view.findViewById<TextView>(R.id.tvLabel).setTextColor(ContextCompat.getColor(view.context, R.color.mainTextColor))
        }

        // The open list never shows the tag card, so the only thing that marks the hint row is its
        // grey text.
        view.findViewById<CardView>(R.id.cvTag).gone()
        view.findViewById<TextView>(R.id.tvLabel).text = getItem(position)?.optionName
        view.findViewById<TextView>(R.id.tvLabel).setPadding(16.dp,8.dp,16.dp, 8.dp)

        return view
    }

    /**
     * Scans the labels list passed to the constructor and returns the first index whose
     * optionValue equals the item's. Labels with a null optionValue are skipped. A null item or
     * one with no match returns 0, which is the hint row.
     */
    override fun getPosition(item: Label?): Int {
        labels.forEachIndexed { index, label ->
            label.optionValue?.let {
                if (it == item?.optionValue) {
                    return index
                }
            }
        }
        return 0
    }

    /**
     * Row 0 is the hint, so it appears in the drop-down but cannot be chosen.
     */
    override fun isEnabled(position: Int): Boolean {
        return position != 0
    }
}
