package co.telnebex.crm.helpers

import android.content.Context
import android.net.Uri

import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.model.Notification
import co.telnebex.crm.modules.myleads.details.LeadDetailsActivity

object NotificationHelper {

    /**
     * Opens what the notification's deep link points at: a "...://leads?leads_id=ID" link opens
     * that lead's details, as MainActivity does for a tapped push. Other links open nothing.
     */
    fun redirectClickNotification(context: Context, notification: Notification) {
        val uri = notification.deepLink?.let { Uri.parse(it) } ?: return
        if (uri.host == KeyConstants.LEADS_HOST) {
            uri.getQueryParameter(KeyConstants.LEADS_ID_QUERY)?.let {
                LeadDetailsActivity.start(context, it)
            }
        }
    }
}
