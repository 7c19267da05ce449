/*
 * Receives the INCOMING_LEAD broadcast, takes the serialized Lead out of its bundle extra, and
 * checks that lead with the server only when the last stored activity is absent or is
 * MainActivity. When the server answers with a true status, IncomingLeadActivity opens from the
 * activity passed to the constructor. That activity also shows error toasts. While logged out, no
 * request is made.
 */
package co.telnebex.crm.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import co.telnebex.crm.CrmApp
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseActivity
import co.telnebex.crm.modules.incomingleads.IncomingLeadActivity
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class IncomingLeadReceiver(val activity: BaseActivity) : BroadcastReceiver() {

    /**
     * Holds the latest received intent. It is assigned at the start of each onReceive, so reading
     * it before the first broadcast throws because it is lateinit.
     */
    lateinit var intent: Intent


    override fun onReceive(context: Context, intent: Intent?) {

        var sLastActivity = LocalData.getLastActivity()

        // A null intent fails here with a NullPointerException before the action is checked.
        this.intent = intent!!
        if (intent!!.action == KeyConstants.INCOMING_LEAD) {
            // An intent without the lead bundle is ignored.
            if (CrmApp.activityReferences > 0) {
                // Whether or not any activity is counted as running, the lead is checked only when
                // no last activity is stored or the last one was MainActivity. If any other screen
                // is on record, the broadcast is dropped.
                if (sLastActivity == null || sLastActivity == MainActivity::class.java.name) {
                    if (intent!!.getBundleExtra(KeyConstants.LEAD) != null) {
                        val lead = intent!!.getBundleExtra(KeyConstants.LEAD).getSerializable(KeyConstants.LEAD) as Lead
                        checkLeadIfExist(lead)
                    }

                }
            } else {
                if (sLastActivity == null || sLastActivity == MainActivity::class.java.name) {
                    if (intent!!.getBundleExtra(KeyConstants.LEAD) != null) {
                        val lead = intent!!.getBundleExtra(KeyConstants.LEAD).getSerializable(KeyConstants.LEAD) as Lead
                        checkLeadIfExist(lead)
                    }
                }
            }
        }
    }

    /**
     * check lead whether already exist in server or not
     *
     * @param lead
     */
    fun checkLeadIfExist(lead: Lead) {
        if (!LocalData.isLoggedIn()) return
        // The request runs on a new thread and its callbacks run on the main thread, so starting
        // the activity and showing the toast happen on the UI thread.
        ApiClient.getRxInstance(activity)
                .create(ApiServices::class.java)
                .checkLead(lead.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<BaseResponse<String>> {
                    override fun onNext(it: BaseResponse<String>) {

                        // Comparing with true treats a null status like false, so no screen opens.
                        if (it.status == true)
                            IncomingLeadActivity.start(activity, lead)
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // Network and parsing failures reach the user as a toast on the hosting
                        // activity, using the text from ExceptionHelper.
                        activity.showToastMessage(ExceptionHelper.getMessage(e))
                    }

                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {

                    }
                })
    }
}
