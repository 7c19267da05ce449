/*
 * Lists notifications and marks one read when it is tapped. Each resume asks the controller to
 * fetch the list, and the controller calls back showLoading around the request and
 * initNotifications with the result. A tapped row is redirected through NotificationHelper, and
 * its id is sent as read. The controller calls this activity's views, which rely on the layout set
 * in onCreate before the first onResume.
 */
package co.telnebex.crm.modules.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.telnebex.crm.R
import co.telnebex.crm.data.model.Notification
import co.telnebex.crm.helpers.NotificationHelper
import co.telnebex.crm.modules.base.BaseActivity

import com.facebook.shimmer.ShimmerFrameLayout

class NotificationsActivity :BaseActivity(),NotificationAdapter.OnItemClickListener {
  companion object{
    fun start(context: Context){
      context.startActivity(Intent(context,NotificationsActivity::class.java))
    }
  }

  override fun onItemClick(notification: Notification) {
    NotificationHelper.redirectClickNotification(this,notification)
    updateReadNotification(notification.id.toString())
  }

  override fun onResume() {
    super.onResume()
    // Runs on every return to this screen, so the list is rebuilt from a new response when a
    // redirect comes back.
    getNotifications()
  }

  /**
   * Built during construction with this activity, and it touches no views until a fetch starts.
   */
  private val controller = NotificationsController(this)

  private fun getNotifications(){
    controller.getNotifications()
  }

  fun updateReadNotification(id:String){
    // A new controller is made for each call, so this request's handle is separate from the one
    // held in controller.
    NotificationsController(this).readNotification(id)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_notifications)
    initActionBar(findViewById<Toolbar>(R.id.toolbar),getString(R.string.notifications))
  }

  /**
   * Drops the list request still running, so it reports to no closed screen.
   */
  override fun onDestroy() {
    controller.cleanUpResource()
    super.onDestroy()
  }

  /**
   * Each call shows either the shimmer placeholder or the list and hides the other.
   */
  fun showLoading(isShow:Boolean){
    if(isShow){
      findViewById<RecyclerView>(R.id.recycler_notifications).visibility=View.GONE
      findViewById<ShimmerFrameLayout>(R.id.shimmer_notifications).startShimmer()
      findViewById<ShimmerFrameLayout>(R.id.shimmer_notifications).visibility=View.VISIBLE
    }else{
      findViewById<ShimmerFrameLayout>(R.id.shimmer_notifications).stopShimmer()
      findViewById<ShimmerFrameLayout>(R.id.shimmer_notifications).visibility=View.GONE
      findViewById<RecyclerView>(R.id.recycler_notifications).visibility=View.VISIBLE
    }
  }

  fun initNotifications(data:ArrayList<Notification>){
    // Each call makes a new adapter over the given list, which replaces the earlier one.
    val adapter=NotificationAdapter(data,this)
    adapter.listener=this
    findViewById<RecyclerView>(R.id.recycler_notifications).layoutManager=LinearLayoutManager(this)
    findViewById<RecyclerView>(R.id.recycler_notifications).setHasFixedSize(true)
    findViewById<RecyclerView>(R.id.recycler_notifications).adapter=adapter
  }
}
