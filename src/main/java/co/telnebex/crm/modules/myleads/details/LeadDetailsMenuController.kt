/*
 * Sends a return request for a lead on behalf of LeadDetailsActivity and shows the activity's
 * loading overlay until the server answers. The call runs on a new thread and reports on the main
 * thread. On success, handleSuccessReturn runs first, then the server message is toasted and the
 * overlay hidden. Only the latest subscription is kept, for cleanUpResource.
 */
package co.telnebex.crm.modules.myleads.details

import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class LeadDetailsMenuController(val activity: LeadDetailsActivity) {
  private lateinit var lastRequest: Disposable

  /**
   * Throws if called before returnLead has subscribed, because lastRequest is lateinit.
   */
  fun cleanUpResource() {
    lastRequest.dispose()
  }

  fun returnLead(leadId: String) {
    activity.showLoading(true)
    ApiClient.getRxInstance(activity)
      .create(ApiServices::class.java)
      .returnLead(leadId)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeOn(Schedulers.newThread())
      .subscribe(object : Observer<BaseResponse<String>> {
        override fun onComplete() {}

        override fun onSubscribe(d: Disposable) {
          lastRequest = d
        }

        // Only a true status is handled as a return; a refusal shows its message and stays.
        override fun onNext(resp: BaseResponse<String>) {
          activity.apply {
            if (resp.status == true) handleSuccessReturn()
            showToastMessage("${resp.message}")
            showLoading(false)
          }
        }

        override fun onError(e: Throwable) {
          e.printStackTrace()
          activity.showLoading(false)
          activity.showToastMessage(ExceptionHelper.getMessage(e))
        }
      })
  }

}
