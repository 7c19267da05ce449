/*
 * Fetches a single lead by id from the REST API and passes the result back to LeadProfileActivity.
 * The request runs on a new thread and its callbacks are delivered on the main thread, so they can
 * touch the activity's views directly. Loading is shown before the call and hidden again on both
 * success and error.
 */
package co.telnebex.crm.modules.incomingleads.leadprofile

import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class LeadProfileController(val activity: LeadProfileActivity) : BaseController() {

    fun getLeadById(leadId: String) {
        activity.showLoading(true)
        ApiClient.getRxInstance(activity).create(ApiServices::class.java)
            .getLeadDetailById(leadId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object : Observer<BaseResponse<Lead>> {
                override fun onSubscribe(d: Disposable) {
                    // Keeps the subscription in BaseController's lastRequest field.
                    lastRequest = d
                }

                override fun onNext(resp: BaseResponse<Lead>) {
                    // A response without lead data (e.g. the lead was not found) shows only its
                    // message.
                    resp.data?.let {
                        // initLead fills the views before saveLead stores the lead and records
                        // this screen as the last activity.
                        activity.initLead(it)
                        activity.saveLead(it)
                    }
                    activity.showToastMessage(resp.message.toString())
                    activity.showLoading(false)
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    activity.showLoading(false)
                    // ExceptionHelper turns the failure into a message that the user can read.
                    activity.showToastMessage(ExceptionHelper.getMessage(e))
                }

                override fun onComplete() {}
            })
    }

}
