/*
 * Runs the create-log screen's network calls and reports results back to CreateLogActivity.
 * Building the controller starts a label fetch that fills the activity's spinner. createLog posts
 * the log, and on a true status either finishes the screen or chains saveLeadStatus, which updates
 * the lead's status, sends analytics and then finishes. Every request runs on a new thread with
 * callbacks on the main thread, and each one stores its Disposable in the inherited lastRequest
 * field, so only the latest subscription is kept there.
 */
package co.telnebex.crm.modules.myleads.details.actionlogs.create

import co.telnebex.crm.analytics.FirebaseAnalyticsTracker
import co.telnebex.crm.constants.EventTrackerConstant
import co.telnebex.crm.data.model.ActionLog
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.LeadStatus
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.data.model.response.Label
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CreateLogController(val activity: CreateLogActivity) : BaseController() {

    /**
     * The label request starts as soon as the controller is built, and its result reaches the
     * activity later through initSpinnerLabel.
     */
    init {
        getLeadLabel()
    }

    fun createLog(actionLog: ActionLog, leadStatus: LeadStatus?, lead: Lead) {
        activity.showLoading(true)
        val apiServices = ApiClient.getRxInstance(activity).create(ApiServices::class.java)
        // observeOn(main) lets the callbacks below touch the activity's views, while subscribeOn
        // moves the HTTP call off the UI thread.
        apiServices.createLog(actionLog).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<BaseResponse<String>> {
                    override fun onSubscribe(d: Disposable) {
                        // This replaces whatever Disposable an earlier request left in
                        // lastRequest.
                        lastRequest = d
                    }

                    // Analytics is recorded before status is checked, so a log is tracked even
                    // when the server reports failure. A response with a null message throws at
                    // !!; a missing status counts as failure.
                    override fun onNext(resp: BaseResponse<String>) {
                        FirebaseAnalyticsTracker.trackCreateNewLog(lead,
                            actionLog.actionString.toString(),
                            "${actionLog.actionDate} ${actionLog.actionTime}",
                            actionLog.notes.toString())
                        activity.showToastMessage(resp.message!!)
                        activity.showLoading(false)
                        val status = resp.status == true
                        if(status) {
                            // The loading indicator was just hidden and saveLeadStatus shows it
                            // again for the second request.
                            if (leadStatus != null) {
                                saveLeadStatus(actionLog.leadId, leadStatus, lead)
                            } else {
                                activity.handleFinishCreateLog()
                            }
                        }
                    }

                    // On a transport error nothing is tracked and the screen stays open so the
                    // user can retry.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        activity.showLoading(false)
                        activity.showToastMessage(ExceptionHelper.getMessage(e))
                    }

                    override fun onComplete() {

                    }
                })
    }

    fun saveLeadStatus(leadId: String?, leadStatus: LeadStatus?, lead: Lead) {
        activity.showLoading(true)
        val apiServices = ApiClient.getRxInstance(activity).create(ApiServices::class.java)
        // Null status fields fall back to defaults. For example, a null leadStatus sends (leadId,
        // 0, 0, null).
        apiServices.updateLeadStatus(leadId,
            leadStatus?.actionType ?: 0,
            leadStatus?.id ?: 0,
            leadStatus?.actionName)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<BaseResponse<String>> {

                    override fun onSubscribe(d: Disposable) {
                        lastRequest = d
                    }

                    override fun onNext(resp: BaseResponse<String>) {
                        // createLog only calls this with a non-null leadStatus, which trackLogs
                        // requires. Tracking happens before the status check, whatever the server
                        // answers.
                        trackLogs(leadStatus, lead)
                        if(resp.status == true) {
                            activity.handleFinishCreateLog()
                        }
                        // The toast is shown whatever the status is, and string templating does
                        // not throw on a null message, unlike the !! in createLog.
                        activity.showToastMessage("${resp.message}")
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

    /**
     * Maps the status action type to an analytics event. 0 gives INPROGRESS_LEAD, 2 gives
     * DROPPED_LEAD, and any other value or null gives no event. For example, actionType 1 leaves
     * finalEvent blank and nothing is sent.
     */
    fun trackLogs(leadStatus: LeadStatus?, lead: Lead) {

        val properties = HashMap<String, String>()
        // The !! throws NullPointerException if leadStatus is null, so callers must pass one.
        properties["reason"] = leadStatus!!.actionName.toString()


        var finalEvent = ""
        if (leadStatus.actionType != null) {
            finalEvent = when {
                leadStatus.actionType == 0 -> {
                    EventTrackerConstant.INPROGRESS_LEAD
                }
                leadStatus.actionType == 2 -> {
                    EventTrackerConstant.DROPPED_LEAD
                }
                else -> ""
            }
        }


        // finalEvent stays blank when no mapping applied, so this check skips tracking for
        // unmapped types.
        if (finalEvent.isNotEmpty()) {
            FirebaseAnalyticsTracker.trackLeads(finalEvent, lead, properties)
        }
    }
    /**
     * Only a true status fills the spinner. A false or null status leaves it unchanged with no
     * message, and a transport error shows a toast. This request never toggles the loading
     * indicator.
     */
    private fun getLeadLabel() {
        val apiServices = ApiClient.getRxInstance(activity).create(ApiServices::class.java)
        apiServices.getLabelProduct().observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object : Observer<BaseResponse<List<Label>>> {
                override fun onSubscribe(d: Disposable) {
                    lastRequest = d
                }

                override fun onNext(data: BaseResponse<List<Label>>) {
                    if (data.status == true) {
                        activity.initSpinnerLabel(data.data)
                    }
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    activity.showToastMessage(ExceptionHelper.getMessage(e))
                }

                override fun onComplete() {

                }
            })
    }
}
