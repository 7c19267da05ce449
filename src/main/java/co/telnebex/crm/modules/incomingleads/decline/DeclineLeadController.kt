/*
 * Makes the decline-update and decline-reason API calls for DeclineLeadActivity, running each on a
 * new thread and delivering results on the Android main thread. getDeclineReasons feeds the
 * returned list into initSpinnerReason. declineLead shows the loading overlay, sends leadId,
 * reason, otherReason and actionId to declineLeadUpdate, and hands the returned status to
 * handleFinishUpdateLead. In this controller, each subscription's Disposable is kept only in
 * lastRequest.
 */
package co.telnebex.crm.modules.incomingleads.decline

import co.telnebex.crm.data.model.Reason
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class DeclineLeadController(val activity: DeclineLeadActivity) : BaseController() {
    /**
     * The overlay shown here is hidden on both paths: after handleFinishUpdateLead in onNext, or
     * before the toast and error dialog in onError.
     */
    fun declineLead(leadId: String, reason: String, otherReason: String, actionId: Int) {
        activity.showLoading(true)
        ApiClient.getRxInstance(activity).create(ApiServices::class.java).declineLeadUpdate(leadId, reason, otherReason, actionId).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(object : Observer<BaseResponse<String>> {
            override fun onSubscribe(d: Disposable) {
                lastRequest = d
            }

            override fun onComplete() {

            }

            override fun onNext(resp: BaseResponse<String>) {
                activity?.apply {
                    // A true status closes the activity; false keeps it open with a failure toast.
                    handleFinishUpdateLead(resp.status!!)
                }
                activity.showLoading(false)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                activity.apply {
                    showLoading(false)
                    showToastMessage(ExceptionHelper.getMessage(e))
                    showErrorStateDialog(ExceptionHelper.getMessage(e))
                }
            }
        })
    }

    /**
     * Does not show the loading overlay itself, but hides it on both the response path and the
     * error path.
     */
    fun getDeclineReasons() {
        ApiClient.getRxInstance(activity).create(ApiServices::class.java).getDeclineReasons().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(object : Observer<BaseResponse<ArrayList<Reason>>> {
            override fun onSubscribe(d: Disposable) {
                lastRequest = d
            }

            override fun onComplete() {

            }

            override fun onNext(resp: BaseResponse<ArrayList<Reason>>) {
                activity?.apply {
                    // resp.data may be null or empty; initSpinnerReason then leaves the spinner
                    // without items and submission disabled.
                    initSpinnerReason(resp.data)
                }
                activity.showLoading(false)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                // An error shows only a toast, so the spinner stays empty and submitDecline keeps
                // returning early.
                activity.apply {
                    showLoading(false)
                    showToastMessage(ExceptionHelper.getMessage(e))
                }
            }
        })
    }
}
