/*
 * Sends a lead's accept, decline and timer requests to the API for IncomingLeadActivity and
 * reports each outcome back to that activity. Every method builds the service from ApiClient, runs
 * the call on a new thread and receives the callbacks on the Android main thread. Each
 * subscription's Disposable is stored in lastRequest and also appended to activity.requests.
 * Accepting and the default decline also log an analytics event that carries the response_time
 * passed in. resetTimer leads on to getTimer on success, and getTimer either hands the returned
 * value to startTimer or closes the activity.
 */
package co.telnebex.crm.modules.incomingleads

import co.telnebex.crm.R
import co.telnebex.crm.analytics.FirebaseAnalyticsTracker
import co.telnebex.crm.constants.EventTrackerConstant
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.Timer
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class IncomingLeadController(val activity: IncomingLeadActivity) : BaseController() {
    /**
     * actionCountTime goes only into the analytics map, not into the acceptLead request. The
     * loading overlay shown here is hidden again in both onNext and onError.
     */
    fun acceptLead(lead: Lead, actionCountTime: Long) {
        val data = HashMap<String, Any>()
        data["response_time"] = actionCountTime
        activity.showLoading(true)
        ApiClient.getRxInstance(activity).create(ApiServices::class.java).acceptLead(lead.id).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(object : Observer<BaseResponse<String>> {
            override fun onSubscribe(d: Disposable) {
                lastRequest = d
                activity.requests.add(d)
            }

            override fun onComplete() {

            }

            override fun onNext(resp: BaseResponse<String>) {
                // The event is logged for any response that arrives, whether its status is true or
                // false.
                FirebaseAnalyticsTracker.trackLeads(EventTrackerConstant.ACCEPT_LEAD, lead, data)
                activity.apply {
                    // A null status compares unequal to true, so it is passed as false; for
                    // example, status null gives handleFinishAcceptLead(lead.id, false).
                    handleFinishAcceptLead(lead.id, resp.status == true)
                    showToastMessage(resp.message.toString())
                    showLoading(false)
                }
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                activity.apply {
                    showLoading(false)
                    showToastMessage(ExceptionHelper.getMessage(e))
                    // The same message text goes both to a toast and to the error state dialog.
                    showErrorStateDialog(ExceptionHelper.getMessage(e))
                }
            }
        })
    }

    /**
     * Declines without analytics and without reading the response: onNext only hides the loading
     * overlay, and a toast appears only when the call fails.
     */
    fun autoDeclineLead(lead: Lead, reason: String, otherReason: String) {
        activity.showLoading(true)
        ApiClient.getRxInstance(activity).create(ApiServices::class.java).declineLead(lead.id, reason, otherReason).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(object : Observer<BaseResponse<Int>> {
            override fun onSubscribe(d: Disposable) {
                lastRequest = d
                activity.requests.add(d)
            }

            override fun onComplete() {

            }

            // The returned status and data are ignored here, unlike in declineDefault.
            override fun onNext(resp: BaseResponse<Int>) {
                activity.apply {
                    showLoading(false)
                }
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                activity.apply {
                    showLoading(false)
                    showToastMessage(ExceptionHelper.getMessage(e))
                }
            }
        })
    }

    /**
     * Makes the same declineLead call as autoDeclineLead, but here the response decides the next
     * screen and the elapsed time is logged.
     */
    fun declineDefault(lead: Lead, reason: String, otherReason: String, actionCountTime: Long) {
        val data = HashMap<String, Any>()
        data["response_time"] = actionCountTime
        activity.showLoading(true)
        ApiClient.getRxInstance(activity).create(ApiServices::class.java).declineLead(lead.id, reason, otherReason).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(object : Observer<BaseResponse<Int>> {
            override fun onSubscribe(d: Disposable) {
                lastRequest = d
                activity.requests.add(d)
            }

            override fun onComplete() {

            }

            override fun onNext(resp: BaseResponse<Int>) {
                FirebaseAnalyticsTracker.trackLeads(EventTrackerConstant.DECLINE_LEAD, lead, data)
                activity.apply {
                    // On success, the integer returned in data is passed to moveToDeclineActivity.
                    // On a false status, the user stays on this screen and sees a failure toast.
                    if (resp.status!!) {
                        moveToDeclineActivity(resp.data!!)
                    } else {
                        showToastMessage(getString(R.string.failed_decline_lead))
                    }

                    showLoading(false)
                }
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                activity.apply {
                    showLoading(false)
                    showToastMessage(ExceptionHelper.getMessage(e))
                }
            }
        })
    }

    /**
     * The leadId parameter is not sent with resetTimer; it is used only to fetch that lead's timer
     * after the reset reports success. A false status does nothing further, and an error only
     * shows a toast.
     */
    fun resetTimer(leadId: String) {
        ApiClient.getRxInstance(activity).create(ApiServices::class.java).resetTimer().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(object : Observer<BaseResponse<String>> {
            override fun onSubscribe(d: Disposable) {
                lastRequest = d
                activity.requests.add(d)
            }

            override fun onComplete() {

            }

            override fun onNext(resp: BaseResponse<String>) {
                activity.apply {
                    if (resp.status!!) {
                        getTimer(leadId)
                    }
                }
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                activity.showToastMessage(ExceptionHelper.getMessage(e))
            }
        })
    }

    /**
     * A false status and a failed call both close the activity with a toast; only a true status
     * reaches startTimer with the returned value.
     */
    fun getTimer(leadId: String) {
        ApiClient.getRxInstance(activity).create(ApiServices::class.java).getTimer(leadId).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(object : Observer<BaseResponse<Timer>> {
            override fun onSubscribe(d: Disposable) {
                lastRequest = d
                activity.requests.add(d)
            }

            override fun onComplete() {

            }

            override fun onNext(resp: BaseResponse<Timer>) {
                activity.apply {
                    if (resp.status!!) {
                        startTimer(resp.data!!.value!!)
                    } else {
                        finish()
                        showToastMessage(getString(R.string.failed_get_timer))
                    }
                }
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                activity.apply {
                    showToastMessage(ExceptionHelper.getMessage(e))
                    finish()
                }
            }
        })
    }
}
