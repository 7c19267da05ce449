/*
 * Sends the close-lead requests for CloseLeadActivity and loads the project list for its spinner.
 * Closing is a two-step chain: closeLead posts the CloseLeadReq and, only when the reply's status
 * is true, calls saveLeadStatus to update the lead's status. That second call logs an analytics
 * event and, on success, asks the activity to finish the flow. Each request runs on a new thread,
 * reports on the main thread and stores its Disposable in the inherited lastRequest, which each
 * later call overwrites.
 */
package co.telnebex.crm.modules.myleads.details.close

import co.telnebex.crm.analytics.FirebaseAnalyticsTracker
import co.telnebex.crm.constants.EventTrackerConstant
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.LeadStatus
import co.telnebex.crm.data.model.Project
import co.telnebex.crm.data.model.request.CloseLeadReq
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

class CloseLeadController(val activity: CloseLeadActivity) : BaseController() {

    /**
     * The close request itself does not use leadStatus or lead; they are only carried through to
     * saveLeadStatus.
     */
    fun closeLead(closeLeadReq: CloseLeadReq, leadStatus: LeadStatus?, lead: Lead) {
        activity.showLoading(true)
        val apiService = ApiClient.getRxInstance(activity)
                .create(ApiServices::class.java)

        apiService.closeLead(closeLeadReq)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<BaseResponse<String>> {

                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {
                        lastRequest = d
                    }

                    override fun onNext(resp: BaseResponse<String>) {
                        // A null status counts as failure and skips the status update. The server
                        // message is shown either way; on success the status update hides the
                        // loading view when it answers.
                        if (resp.status == true) {
                            saveLeadStatus(closeLeadReq.leadId, leadStatus, lead)
                        }

                        activity.showToastMessage(resp.message.toString())
                        if (resp.status != true) activity.showLoading(false)
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        activity.showLoading(false)
                        activity.showToastMessage(ExceptionHelper.getMessage(e))
                        // The same ExceptionHelper text appears both as a toast and in the error
                        // dialog.
                        activity.showErrorStateDialog(ExceptionHelper.getMessage(e))
                    }
                })
    }

    /**
     * It can also be called directly. With a null leadStatus, actionType and id are sent as 0 and
     * actionName as null. leadId is passed on without a check.
     */
    fun saveLeadStatus(leadId: String?, leadStatus: LeadStatus?, lead: Lead) {
        // The callback below captures this map and sends it as the analytics event's parameters.
        val data = hashMapOf(
                "reason" to leadStatus?.actionName.toString()
        )

        activity.showLoading(true)

        val apiService = ApiClient.getRxInstance(activity)
                .create(ApiServices::class.java)
        apiService.updateLeadStatus(leadId,
                leadStatus?.actionType ?: 0,
                leadStatus?.id ?: 0,
                leadStatus?.actionName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<BaseResponse<String>> {

                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {
                        lastRequest = d
                    }

                    override fun onNext(resp: BaseResponse<String>) {
                        // The CLOSED_LEAD event is tracked for every response before the status is
                        // checked, so a rejected update is still logged; it is not tracked in
                        // onError.
                        FirebaseAnalyticsTracker.trackLeads(EventTrackerConstant.CLOSED_LEAD, lead, data)
                        // A missing status counts as failure. handleFinishCloseLead runs only on
                        // success.
                        if (resp.status == true)
                            activity.handleFinishCloseLead()

                        activity.showToastMessage(resp.message.toString())
                        activity.showLoading(false)
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        activity.showToastMessage(ExceptionHelper.getMessage(e))
                        activity.showLoading(false)
                        activity.showErrorStateDialog(ExceptionHelper.getMessage(e))
                    }
                })
    }

    /**
     * Shows no loading view. resp.data goes to initSpinnerProjects even when it is null, and a
     * failure shows only a toast, with no error dialog.
     */
    fun getProjects() {
        ApiClient.getRxInstance(activity)
                .create(ApiServices::class.java)
                .getProjects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<BaseResponse<ArrayList<Project>>> {
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {
                        lastRequest = d
                    }

                    override fun onNext(resp: BaseResponse<ArrayList<Project>>) {
                        activity.initSpinnerProjects(resp.data)
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        activity.showToastMessage(ExceptionHelper.getMessage(e))
                    }
                })
    }
}
