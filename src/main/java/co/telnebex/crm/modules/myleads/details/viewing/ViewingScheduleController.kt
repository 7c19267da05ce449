/*
 * Sends one lead's viewing date and time to the server and reports the reply back to the
 * ScheduleViewingActivity that created it. The request runs on a new thread and its callbacks run
 * on the main thread. The Disposable is stored in lastRequest from BaseController, and each
 * outcome hides the loading view before showing a message.
 */
package co.telnebex.crm.modules.myleads.details.viewing

import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ViewingScheduleController(val activity: ScheduleViewingActivity) : BaseController() {

    fun viewingSchedule(
        leadId: String,
        date: String,
        time: String
    ) {
        // The loading view is shown before the request and hidden on every reply.
        activity.showLoading(true)
        // A service instance is created from ApiClient on every call instead of being reused.
        ApiClient.getRxInstance(activity)
            .create(ApiServices::class.java)
            .viewingSchedule(leadId, date, time)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object : Observer<BaseResponse<String>> {
                override fun onSubscribe(d: Disposable) {
                    lastRequest = d
                }

                override fun onNext(resp: BaseResponse<String>) {
                    activity.showLoading(false)
                    if (activity != null) {
                        // resp.message is asserted non-null, so a response missing it throws
                        // inside onNext.
                        activity.showToastMessage(resp.message!!)

                        // Comparing with true makes a null status count as failure; the screen
                        // then stays open, showing the server's message, so the user can try
                        // again.
                        if (resp.status == true) {
                            activity.finish()
                        }
                    }
                }

                override fun onComplete() {
                }

                // The same ExceptionHelper text goes to both a toast and the error dialog, and the
                // screen stays open.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    activity.showLoading(false)
                    activity.showToastMessage(ExceptionHelper.getMessage(e))
                    activity.showErrorStateDialog(ExceptionHelper.getMessage(e))
                }
            })
    }
}
