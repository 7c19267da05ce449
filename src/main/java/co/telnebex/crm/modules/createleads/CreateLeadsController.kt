/*
 * Loads the option lists for the lead form and sends a new or edited lead to the server, feeding
 * each result back to CreateLeadsActivity. getMasterData starts seven independent requests at
 * once. Each request fills its own spinner on the activity when its reply comes, in whatever order
 * the replies arrive. Every request runs on a new thread, delivers on the main thread and stores
 * its Disposable in the shared lastRequest. Failures are printed and shown as a toast with the
 * message from ExceptionHelper.
 */
package co.telnebex.crm.modules.createleads

import co.telnebex.crm.R
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.Project
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.data.model.response.Label
import co.telnebex.crm.data.model.response.OptionsResp
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

class CreateLeadsController(val activity : CreateLeadsActivity) : BaseController() {

    /**
     * No request waits for another, so a slow or failing list leaves only its own spinner
     * unfilled.
     */
    fun getMasterData() {
        getLeadBudgets()
        getLeadPurposes()
        getLeadSources()
        getLeadStatus()
        getLeadTimeline()
        getProjects()
        getLeadLabel()
    }

    private fun getLeadLabel() {
        ApiClient.getRxInstance(activity).create(ApiServices::class.java)
            .labelProduct
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object : Observer<BaseResponse<List<Label>>> {
                override fun onSubscribe(d: Disposable) {
                    // Every request in this class writes this same field, so it ends up holding
                    // only the Disposable subscribed last.
                    lastRequest = d
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    activity.showToastMessage(ExceptionHelper.getMessage(e))
                }

                override fun onNext(data: BaseResponse<List<Label>>) {
                    // Only this fetch checks status. Labels reach the spinner only when status is
                    // true; a false or null status drops the reply with no message.
                    if(data.status == true){
                        activity.initSpinnerLabel(data.data)
                    }
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Sources arrive as OptionsResp, whose data goes to the spinner with no status check.
     */
    fun getLeadSources() {
        ApiClient.getRxInstance(activity).create(ApiServices::class.java)
                .leadSources
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<OptionsResp> {
                    override fun onSubscribe(d: Disposable) {
                        lastRequest = d
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        activity.showToastMessage(ExceptionHelper.getMessage(e))
                    }

                    override fun onComplete() {

                    }

                    override fun onNext(resp: OptionsResp) {
                        activity.initSpinnerSource(resp.data)
                    }
                })
    }

    private fun getLeadStatus() {
        ApiClient.getRxInstance(activity).create(ApiServices::class.java)
                .leadStatus
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())

                .subscribe(object : Observer<OptionsResp> {
                    override fun onSubscribe(d: Disposable) {
                        lastRequest = d
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        activity.showToastMessage(ExceptionHelper.getMessage(e))
                    }

                    override fun onComplete() {

                    }

                    // Like sources, the status list is passed on without checking any status
                    // field.
                    override fun onNext(resp: OptionsResp) {
                        activity.initSpinnerStatus(resp.data)
                    }
                })
    }

    private fun getProjects() {
        ApiClient.getRxInstance(activity).create(ApiServices::class.java)
                .projects
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<BaseResponse<ArrayList<Project>>> {
                    override fun onSubscribe(d: Disposable) {
                        lastRequest = d
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        activity.showToastMessage(ExceptionHelper.getMessage(e))
                    }

                    override fun onComplete() {

                    }

                    // Projects come wrapped in BaseResponse like labels, but no status check is
                    // made before the list is used.
                    override fun onNext(resp: BaseResponse<ArrayList<Project>>) {
                        activity.initSpinnerProjects(resp.data)
                    }
                })
    }

    private fun getLeadPurposes() {
        ApiClient.getRxInstance(activity).create(ApiServices::class.java)
                .leadPurposes
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<OptionsResp> {
                    override fun onSubscribe(d: Disposable) {
                        lastRequest = d
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        activity.showToastMessage(ExceptionHelper.getMessage(e))
                    }

                    override fun onComplete() {

                    }

                    override fun onNext(resp: OptionsResp) {
                        activity.initSpinnerPurposes(resp.data)
                    }
                })
    }

    /**
     * Follows the same pattern as the other OptionsResp fetches, filling the timeline spinner.
     */
    private fun getLeadTimeline() {
        ApiClient.getRxInstance(activity).create(ApiServices::class.java)
                .leadTimelines
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<OptionsResp> {
                    override fun onSubscribe(d: Disposable) {
                        lastRequest = d
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        activity.showToastMessage(ExceptionHelper.getMessage(e))
                    }

                    override fun onComplete() {

                    }

                    override fun onNext(resp: OptionsResp) {
                        activity.initSpinnerTimeline(resp.data)
                    }
                })
    }

    /**
     * Budgets fill their spinner directly from the reply's data, whatever the server reports.
     */
    fun getLeadBudgets() {
        ApiClient.getRxInstance(activity).create(ApiServices::class.java)
                .leadBudgets
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<OptionsResp> {
                    override fun onSubscribe(d: Disposable) {
                        lastRequest = d
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        activity.showToastMessage(ExceptionHelper.getMessage(e))
                    }

                    override fun onComplete() {

                    }

                    override fun onNext(resp: OptionsResp) {
                        activity.initSpinnerBudgets(resp.data)
                    }
                })
    }

    /**
     * Shows the loading state, then picks the create or update call from the lead's id. The
     * loading state is hidden again in both onNext and onError. Both calls take the same thirteen
     * arguments in the same order, id included, so the create call sends the empty id.
     */
    fun createLead(lead: Lead) {
        activity.showLoading(true)
        var obs : Observable<BaseResponse<String>>
        // A lead without an id is new; otherwise the existing one is updated
        if(lead.id.isEmpty()){
            // When leadStatusAgent is null, ?.id gives null and toString() turns it into the text
            // "null", which is sent as that argument.
            obs = ApiClient.getRxInstance(activity).create(ApiServices::class.java)
                .createLead(lead.name, lead.email, lead.telephone,
                    lead.leadSource, lead.projectId, lead.notes,
                    lead.statusId, lead.purpose, lead.timeline, lead.budget, lead.id,lead.leadStatusAgent?.id.toString(),lead.purposeOtherValue) .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
        }else{
            obs = ApiClient.getRxInstance(activity).create(ApiServices::class.java)
                .updateLeads(lead.name, lead.email, lead.telephone,
                    lead.leadSource, lead.projectId, lead.notes,
                    lead.statusId, lead.purpose, lead.timeline, lead.budget, lead.id, lead.leadStatusAgent?.id.toString(),lead.purposeOtherValue).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
        }
        // The chosen observable is subscribed only here, so no request leaves before this line.
        obs.subscribe(object : Observer<BaseResponse<String>> {
                override fun onSubscribe(d: Disposable) {
                    lastRequest = d
                }

                override fun onError(e: Throwable) {
                    activity.showLoading(false)
                    e.printStackTrace()
                    activity.showToastMessage(ExceptionHelper.getMessage(e))
                    // An error is shown twice, as a toast and in the error-state dialog.
                    activity.showErrorStateDialog(ExceptionHelper.getMessage(e))
                }

                override fun onComplete() {

                }

                override fun onNext(resp: BaseResponse<String>) {
                    activity.showLoading(false)
                    if (resp.status == true) {
                        // A true status closes the screen first and then toasts the server's
                        // message.
                        activity.finish()
                        activity.showToastMessage(resp.message.toString())
                    } else {
                        // A failed reply with no message gets the fixed failed_create_lead string
                        // as a toast only. With a message, it gets both a toast and the error
                        // dialog.
                        if(resp.message == null) {
                            activity.showToastMessage(activity.getString(R.string.failed_create_lead))
                        } else {
                            activity.showToastMessage(resp.message.toString())
                            activity.showErrorStateDialog(resp.message.toString())
                        }
                    }
                }

            })

    }
}
