package co.telnebex.crm.helpers

import android.content.Context

import co.telnebex.crm.constants.Constants
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.modules.base.BaseActivity
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.utils.DateUtils

import io.reactivex.schedulers.Schedulers

/**
 * Reports the agent's activity status (the Constants codes 0-5) to the server, and keeps the
 * "available" foreground service running exactly while the agent is available.
 */
object AgentStatusHelper {

    /**
     * A status and the time the agent took it up.
     */
    class ActivityStatus(val status: Int, val startTime: String?)

    fun getActivityStatus(status: Int) = ActivityStatus(status, DateUtils.getCurrentTimeStamp())

    /**
     * Sends the status of the stored agent as a period that is still open (no end time). The
     * request goes out with the application context: a refused report is no reason to sign the
     * agent out of the screen that sent it.
     */
    fun updateAgentStatus(context: Context?, status: ActivityStatus) {
        if (status.status == Constants.STATUS_AVAILABLE) {
            (context as? BaseActivity)?.startForegroundApp()
        } else {
            (context as? BaseActivity)?.stopForegroundApp()
        }
        val agentId = LocalData.getUserProfile()?.id ?: return
        ApiClient.getRxInstance(context?.applicationContext)
                .create(ApiServices::class.java)
                .activityStatus(agentId.toString(), status.status, status.startTime, null)
                .subscribeOn(Schedulers.newThread())
                .subscribe({}, { it.printStackTrace() })
    }
}
