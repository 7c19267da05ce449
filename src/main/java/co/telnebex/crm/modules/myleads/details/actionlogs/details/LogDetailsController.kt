/*
 * Drives the action-log details screen by sending its REST calls and pushing the results back into
 * LogDetailsActivity. Every method builds a fresh ApiServices from ApiClient.getRxInstance, runs
 * the request on a new thread and observes on the Android main thread, so each callback may touch
 * views directly. The activity's loading view is turned on before a request and turned off again
 * in onNext or onError. Each subscription stores its Disposable in the inherited lastRequest, so
 * that field holds only the most recently started request. The three write calls close the
 * activity after a response whose status is true.
 */
package co.telnebex.crm.modules.myleads.details.actionlogs.details

import co.telnebex.crm.R
import co.telnebex.crm.data.model.ActionLog
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * All user feedback, including loading, toasts, dialogs and closing the screen, goes through the
 * activity passed in here.
 */
class LogDetailsController(val detailsActivity: LogDetailsActivity) : BaseController() {

    /**
     * Loads one action log and hands it to initActionLog; logId is sent as given, with no empty
     * check.
     */
    fun getActionLogsByLogId(logId: String) {
        detailsActivity.showLoading(true)
        val apiServices = ApiClient.getRxInstance(detailsActivity)
                .create(ApiServices::class.java)

        apiServices.getActionLogDetails(logId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<BaseResponse<ActionLog>> {
                    // Nothing to do here, because onNext or onError has already hidden the loading
                    // view.
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {
                        lastRequest = d
                    }

                    override fun onNext(resp: BaseResponse<ActionLog>) {
                        // A response without data leaves the screen as it was, but the next line
                        // still hides the loading view.
                        resp.data?.let { detailsActivity.initActionLog(it) }
                        detailsActivity.showLoading(false)
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        detailsActivity.showLoading(false)
                        // The toast text comes from ExceptionHelper.getMessage rather than the raw
                        // exception message.
                        detailsActivity.showToastMessage(ExceptionHelper.getMessage(e))
                    }
                })
    }

    /**
     * The request is only sent when logId is non-null; with a null id nothing is shown.
     */
    fun markAsDone(logId: Long?) {
        logId?.let {
            detailsActivity.showLoading(true)
            ApiClient.getRxInstance(detailsActivity)
                    .create(ApiServices::class.java)
                    .markAsDone(it)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(object : Observer<BaseResponse<String>> {
                        override fun onComplete() {

                        }

                        override fun onSubscribe(d: Disposable) {
                            lastRequest = d
                        }

                        override fun onNext(resp: BaseResponse<String>) {
                            detailsActivity.showLoading(false)
                            // On success the server message is shown and the screen closes. On
                            // failure the screen stays open and the server message is shown only
                            // when it is present.
                            if (resp.status == true) {
                                detailsActivity.showToastMessage(resp.message.toString())
                                detailsActivity.finish()
                            } else {
                                resp.message?.let { detailsActivity.showToastMessage(it) }
                            }
                        }

                        override fun onError(e: Throwable) {
                            detailsActivity.showLoading(false)
                            e.printStackTrace()
                            // Errors give two notices: a toast with the raw exception message,
                            // then an error dialog with the ExceptionHelper text.
                            detailsActivity.showToastMessage(e.message.toString())
                            detailsActivity.showErrorStateDialog(ExceptionHelper.getMessage(e))
                        }

                    })
        }
    }

    /**
     * Although it shares the name markAsDone, this overload calls changesFollowUpAsStatus with the
     * log id and the given status code. Like the one-argument form, it does nothing for a null id.
     */
    fun markAsDone(logId: Long?, status: Int) {
        logId?.let {
            detailsActivity.showLoading(true)
            ApiClient.getRxInstance(detailsActivity)
                    .create(ApiServices::class.java)
                    .changesFollowUpAsStatus(it, status)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(object : Observer<BaseResponse<String>> {
                        override fun onComplete() {

                        }

                        override fun onSubscribe(d: Disposable) {
                            lastRequest = d
                        }

                        override fun onNext(resp: BaseResponse<String>) {
                            detailsActivity.showLoading(false)
                            // As in markAsDone(Long?), a missing status counts as failure.
                            if (resp.status == true) {
                                detailsActivity.showToastMessage(resp.message.toString())
                                detailsActivity.finish()
                            } else
                                detailsActivity.showToastMessage(detailsActivity.getString(R.string.failed_to_changes_follow_up_status))
                        }

                        override fun onError(e: Throwable) {
                            detailsActivity.showLoading(false)
                            e.printStackTrace()
                            // Both failure paths toast the same fixed string resource instead of
                            // the server or exception message; only the dialog carries the
                            // ExceptionHelper text.
                            detailsActivity.showToastMessage(detailsActivity.getString(R.string.failed_to_changes_follow_up_status))
                            detailsActivity.showErrorStateDialog(ExceptionHelper.getMessage(e))
                        }
                    })
        }
    }

    /**
     * Unlike the markAsDone calls, there is no null guard. The fields of actionLog are sent by
     * position, so their order here must match the saveNewLog declaration in ApiServices. actionId
     * and followUpStatus are turned into strings first.
     */
    fun saveNewLog(actionLog: ActionLog){
        detailsActivity.showLoading(true)
        ApiClient.getRxInstance(detailsActivity)
                .create(ApiServices::class.java)
                .saveNewLog(actionLog.id,actionLog.actionLogId,actionLog.actionId.toString(),actionLog.notes,actionLog.actionDate,actionLog.actionTime
                        ,actionLog.leadId,actionLog.followUpStatus.toString(),actionLog.openActionTime,actionLog.closeActionTime)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<BaseResponse<String>> {
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {
                        lastRequest = d
                    }

                    override fun onNext(resp: BaseResponse<String>) {
                        detailsActivity.showLoading(false)
                        // As in the follow-up call, a true status closes the screen; anything else
                        // keeps it open and shows the save-failure string.
                        if (resp.status == true) {
                            detailsActivity.showToastMessage(resp.message.toString())
                            detailsActivity.finish()
                        } else
                            detailsActivity.showToastMessage(detailsActivity.getString(R.string.failed_to_save_log))

                    }

                    override fun onError(e: Throwable) {
                        detailsActivity.showLoading(false)
                        e.printStackTrace()
                        detailsActivity.showToastMessage(detailsActivity.getString(R.string.failed_to_save_log))
                        detailsActivity.showErrorStateDialog(ExceptionHelper.getMessage(e))
                    }
                })
    }
}
