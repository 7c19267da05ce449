/*
 * Handles a tap on a OneSignal notification. If the payload carries a launch URL, MainActivity
 * opens with that URI as a VIEW intent in a fresh task. Otherwise the handler rebuilds a Lead from
 * the payload's additional data and relaunches the app's launch activity with that lead attached.
 * If there is neither a URL nor additional data, the tap starts nothing.
 */
package co.telnebex.crm.notification

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.core.content.ContextCompat

import co.telnebex.crm.constants.APIConstants
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.modules.main.MainActivity

import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal

internal class OneSignalNotificationOpenedHandler(private val context: Context) : OneSignal.NotificationOpenedHandler {

    override fun notificationOpened(result: OSNotificationOpenResult?) {
        // The result is forced non-null, so a null open result throws here.
        if (result!!.notification.payload.launchURL != null) {
            val uri = Uri.parse(result.notification.payload.launchURL)
            val intent = Intent(Intent.ACTION_VIEW, uri, this.context, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes the existing task before MainActivity
            // starts, so the URI is handled on a fresh back stack.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            this.context.startActivity(intent)
        } else {
            val additionalData = result.notification.payload.additionalData
            val lead = Lead()

            val bundle = Bundle()
            bundle.putSerializable(KeyConstants.LEAD, lead)
            if (additionalData != null) {
                // The id is read with getString, which throws JSONException when the key is
                // missing. Every other field falls back to "-" when it is absent.
                lead.id = additionalData.getString(APIConstants.LEAD_ID)
                lead.name = additionalData.optString(APIConstants.LEAD_NAME, "-")
                lead.address = additionalData.optString(APIConstants.LEAD_ADDRESS, "-")
                lead.priceTag = additionalData.optString(APIConstants.LEAD_PRICE, "-")
                lead.timestamp = additionalData.optString(APIConstants.LEAD_TIMESTAMP, "-")
                lead.projectName = additionalData.optString(APIConstants.LEAD_PROJECT_NAME, "-")
                lead.projectId = additionalData.optString(APIConstants.LEAD_PROJECT_ID, "-")

                // The forced non-null launch intent throws if the package has no launchable
                // activity. The lead is attached twice, inside the bundle under LEAD and directly
                // under LEAD_BUNDLE, and LEAD_RESET_TIMER is set to false.
                val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
                launchIntent.putExtra(KeyConstants.LEAD, bundle)
                launchIntent.putExtra(KeyConstants.LEAD_RESET_TIMER, false)
                launchIntent.putExtra(KeyConstants.LEAD_BUNDLE, lead)
                launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                ContextCompat.startActivity(context, launchIntent, null)
            }
        }
    }
}
