/*
 * Loads the available lead statuses and submits a chosen status for a lead through the REST
 * service. It reports the results back to the owning UpdateLeadsActivity through its loading
 * overlay, status list, toasts and dialogs. Each request shows the loader first, runs on a new
 * thread, and delivers its callbacks on the Android main thread so the activity's views can be
 * touched safely. Both the success path and the error path hide the loader again. Each
 * subscription is kept in lastRequest.
 */
package co.telnebex.crm.modules.myleads.updateleadstatus

import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.LeadStatus
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.modules.myleads.details.close.CloseLeadActivity
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

class UpdateLeadStatusController constructor(val activity: UpdateLeadsActivity) : BaseController() {
    fun getLeadStatusLog(){
        activity.showLoading(true)
        ApiClient.getRxInstance(activity).create(ApiServices::class.java).getLeadStatusLog().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(object: Observer<BaseResponse<ArrayList<LeadStatus>>>{
            override fun onSubscribe(d: Disposable) {
                lastRequest = d
            }

            override fun onNext(resp: BaseResponse<ArrayList<LeadStatus>>) {
                // A response whose data is null leaves the list untouched, but the loader is still
                // hidden below.
                resp.data?.let {
                    activity.initLeadStatus(it)
                }
                activity.showLoading(false)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                activity.showToastMessage(ExceptionHelper.getMessage(e))
                activity.showLoading(false)
            }

            override fun onComplete() {

            }

        })
    }

    fun saveLeadStatus(lead: Lead?, leadStatus: LeadStatus?){
        activity.showLoading(true)

        // A null status sends 0 for both the action type and the status id, so the call still gets
        // integer arguments. The lead id and actionName pass through and may be null.
        ApiClient.getRxInstance(activity).create(ApiServices::class.java).updateLeadStatus(lead?.id, leadStatus?.actionType
                ?: 0, leadStatus?.id ?: 0, leadStatus?.actionName).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(object : Observer<BaseResponse<String>> {
            override fun onSubscribe(d: Disposable) {
                lastRequest = d
            }

            override fun onNext(resp: BaseResponse<String>) {
                // The screen finishes only on an explicit true status; false or null keeps it
                // open. The server message is toasted in either case. Before finishing, an
                // actionType of 1 opens CloseLeadActivity for the same lead.
                if (resp.status == true) {
                    when {
                        leadStatus?.actionType == 1 -> {
                            CloseLeadActivity.start(activity, lead)
                        }
                        leadStatus?.actionType == 1 -> {
                            CloseLeadActivity.start(activity, lead)
                        }
                    }

                    activity.finish()
                }
                activity.showToastMessage(resp.message.toString())
                activity.showLoading(false)
            }

            // A failure reports the same ExceptionHelper message twice, once as a toast and once
            // in the error-state dialog.
            override fun onError(e: Throwable) {
                e.printStackTrace()
                activity.showToastMessage(ExceptionHelper.getMessage(e))
                activity.showLoading(false)
                activity.showErrorStateDialog(ExceptionHelper.getMessage(e))

            }

            override fun onComplete() {

            }

        })
    }
}
