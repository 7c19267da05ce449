/*
 * Binds notifications to RecyclerView rows that show a header, a message, a creation time and an
 * unread marker. The holder looks up its views once. onBindViewHolder fills them for each position
 * and passes row clicks, with their notification, to the optional listener the host sets.
 */
package co.telnebex.crm.modules.notification

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.telnebex.crm.R
import co.telnebex.crm.data.model.Notification
import co.telnebex.crm.utils.DateUtils

class NotificationAdapter(private val items:ArrayList<Notification>, private val context: Context):RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>(){
  /**
   * Stays null until the host assigns it, and row clicks do nothing while it is null.
   */
  var listener:OnItemClickListener?=null

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
    val view=LayoutInflater.from(parent.context).inflate(R.layout.item_notification,parent,false)
    return NotificationViewHolder(view)
  }

  override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
    val notification=items[position]
    holder.title.text=notification.header
    holder.subtitle.text=notification.message
    // Show a relative time when the created time parses, otherwise the raw value
    holder.date.text=if(DateUtils.getLongTime(notification.createdTime, "yyyy-MM-dd HH:mm:ss")==null){
      notification.createdTime
    }else{
      // getLongTime gives null when createdTime doesn't fit the pattern, so this !! only runs
      // after the same parse has just succeeded.
      DateUtils.getTimeAgo(context, DateUtils.getLongTime(notification.createdTime, "yyyy-MM-dd HH:mm:ss")!!)
    }
    // A null readTime marks the notification as unread, so the marker shows.
    holder.readStatus.visibility=if(notification.readTime==null) View.VISIBLE else View.GONE
    // Set on each bind, so a recycled holder reports the notification it shows now.
    holder.itemView.setOnClickListener {
      listener?.onItemClick(notification)
    }
  }

  override fun getItemCount(): Int {
    return items.size
  }

  inner class NotificationViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
    val title=itemView.findViewById<TextView>(R.id.title)
    val subtitle=itemView.findViewById<TextView>(R.id.subtitle)
    val readStatus=itemView.findViewById<View>(R.id.read_status)
    val date=itemView.findViewById<TextView>(R.id.date)
  }

  interface OnItemClickListener{
    fun onItemClick(notification: Notification)
  }
}
