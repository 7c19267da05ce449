/*
 * Reacts to an arriving OneSignal notification by turning its additional data into a Lead and
 * announcing it inside the app. The lead travels in a bundle on an INCOMING_LEAD broadcast that is
 * limited to this package and to holders of INCOMING_LEAD_PERMISSION. When no activity is counted
 * as running, the app's launch activity is started with the lead first and the server timer is
 * reset. The broadcast is sent in either case. Payloads without additional data are ignored.
 */
package co.telnebex.crm.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.content.ContextCompat

import co.telnebex.crm.CrmApp
import co.telnebex.crm.constants.APIConstants
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices

import com.onesignal.OSNotification
import com.onesignal.OneSignal

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

internal class OneSignalNotificationReceivedHandler(private val context: Context) : OneSignal.NotificationReceivedHandler {

    override fun notificationReceived(notification: OSNotification) {
        val additionalData = notification.payload.additionalData
        val lead = Lead()
        if (additionalData != null) {
            // Every field is read with getString, so any missing key throws JSONException and
            // nothing is launched or broadcast. This differs from the tap handler, which uses "-"
            // defaults.
            lead.id = additionalData.getString(APIConstants.LEAD_ID)
            lead.name = additionalData.getString(APIConstants.LEAD_NAME)
            lead.address = additionalData.getString(APIConstants.LEAD_ADDRESS)
            lead.priceTag = additionalData.getString(APIConstants.LEAD_PRICE)
            lead.timestamp = additionalData.getString(APIConstants.LEAD_TIMESTAMP)
            lead.projectName = additionalData.getString(APIConstants.LEAD_PROJECT_NAME)
            lead.projectId = additionalData.getString(APIConstants.LEAD_PROJECT_ID)

            val bundle = Bundle()
            val intent = Intent()
            bundle.putSerializable(KeyConstants.LEAD, lead)
            intent.action = KeyConstants.INCOMING_LEAD
            // setPackage limits delivery to this app's own receivers.
            intent.setPackage(context.packageName)
            intent.putExtra(KeyConstants.LEAD, bundle)

            // The app is brought up only when activityReferences is 0. With one or more activities
            // counted, the broadcast alone delivers the lead.
            if (CrmApp.activityReferences == 0) {
                val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
                launchIntent.putExtra(KeyConstants.LEAD, bundle)
                launchIntent.putExtra(KeyConstants.LEAD_BUNDLE, lead)
                // NEW_TASK lets the start succeed from a context that is not an activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ContextCompat.startActivity(context, launchIntent, null)
                resetTimer()
            }
            // This is sent even after a launch, and only receivers holding
            // INCOMING_LEAD_PERMISSION get it.
            context.sendBroadcast(intent, KeyConstants.INCOMING_LEAD_PERMISSION)
        }
    }

    /**
     * Asks the server to reset the lead timer; called when a lead arrives
     * while no activity of the app is running.
     */
    private fun resetTimer() {
        // The call runs on a new thread with callbacks on the main thread. The response body is
        // not used, and failures are only printed, so a failed reset never reaches the user.
        ApiClient.getRxInstance(context)
                .create(ApiServices::class.java)
                .resetTimer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<BaseResponse<String>> {
                    override fun onNext(it: BaseResponse<String>) {
                        if (it.status!!) {
                        }
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {

                    }
                })
    }
}
