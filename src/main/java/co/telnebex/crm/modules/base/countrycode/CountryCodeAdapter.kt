/*
 * Binds a nullable list of country codes to rows that show the code and the country name. A tapped
 * row's CountryCode is reported to the listener set on the adapter.
 */
package co.telnebex.crm.modules.base.countrycode

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.telnebex.crm.R
import co.telnebex.crm.data.model.CountryCode

import java.util.ArrayList

class CountryCodeAdapter(private val items: ArrayList<CountryCode>?, private val context: Context) : RecyclerView.Adapter<CountryCodeAdapter.CountryCodeViewHolder>() {

    /**
     * Set after construction; while it is null, taps on rows do nothing.
     */
    var listener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryCodeViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_country_code, parent, false)
        return CountryCodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: CountryCodeViewHolder, position: Int) {
        // The !! holds because getItemCount reports 0 for a null list, so no row is bound then.
        val code = items!![position]
        holder.code.text = code.code
        holder.country.text = code.name
        // The click handler captures this row's own CountryCode, so a recycled view reports the
        // item it was last bound to.
        holder.itemView.setOnClickListener {
            listener?.onItemClick(code)
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    inner class CountryCodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val code: TextView = itemView.findViewById(R.id.code)
        val country: TextView = itemView.findViewById(R.id.country)
    }

    interface OnItemClickListener {
        fun onItemClick(item: CountryCode)
    }


}
