/*
 * Sends a follow-up schedule request for a lead and shows the outcome on ScheduleFollowUpActivity.
 * The activity's loading overlay is shown before the call and hidden on a reply or an error. A
 * reply's message is shown as a toast, and ExceptionHelper turns an error into the toast text.
 */
package co.telnebex.crm.modules.myleads.details.followup

import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class FollowUpController(val activity: ScheduleFollowUpActivity) : BaseController() {

    fun followUpSchedule(leadId: String, date: String, time: String) {
        activity.showLoading(true)
        // The request runs on a new thread and its callbacks run on the main thread, which the
        // view updates in these callbacks need.
        ApiClient.getRxInstance(activity).create(ApiServices::class.java).followUpSchedule(leadId, date, time).
            observeOn(AndroidSchedulers.mainThread()).
            subscribeOn(Schedulers.newThread()).
            subscribe(object : Observer<BaseResponse<String>> {
                override fun onSubscribe(d: Disposable) {
                    // The subscription is kept in the lastRequest field inherited from
                    // BaseController.
                    lastRequest = d
                }

                override fun onNext(resp: BaseResponse<String>) {
                    activity.showLoading(false)
                    activity?.showToastMessage(resp.message!!)
                    // message is asserted non-null, so a null throws. The screen closes only when
                    // status is true.
                    if (resp.status == true) activity.finish()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    activity.showLoading(false)
                    activity.showToastMessage(ExceptionHelper.getMessage(e))
                }

                override fun onComplete() {

                }
            })
    }
}
