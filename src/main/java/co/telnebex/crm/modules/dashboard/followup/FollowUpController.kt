/*
 * Fetches follow-up leads and changes follow-up status over the REST API, then reports each result
 * back to the fragment that created the controller. getFollowUpLeads brackets one page request
 * with the fragment's loading state. It passes a response with a true status to
 * setLeadsFollowUpItem and shows the empty state otherwise. changesStatus sends a new status for
 * one item. On success it makes the fragment reload, and on failure it shows a toast. Requests run
 * on a new thread, while every callback runs on the Android main thread.
 */
package co.telnebex.crm.modules.dashboard.followup

import android.widget.Toast
import co.telnebex.crm.R
import co.telnebex.crm.data.model.FollowUp
import co.telnebex.crm.data.model.response.BasePaginationResp
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class FollowUpController(val fragment: FollowUpFragment) : BaseController() {

    /**
     * showLoading(true) comes before the request, so the spinner covers it; both onNext and
     * onError turn the spinner off again.
     */
    fun getFollowUpLeads(type: String, page: Int, perPage: Int) {
        fragment.showLoading(true)
        ApiClient.getRxInstance(fragment.context).create(ApiServices::class.java).getFollowupLeads(type, page, perPage)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<BasePaginationResp<ArrayList<FollowUp>>> {
                    // The subscription is kept in lastRequest, a field inherited from
                    // BaseController.
                    override fun onSubscribe(d: Disposable) {
                        lastRequest = d
                    }

                    override fun onNext(resp: BasePaginationResp<ArrayList<FollowUp>>) {
                        fragment.showLoading(false)
                        // A false status is handled like an error: the empty state is shown and
                        // nothing is appended.
                        if (resp.status!!) {
                            fragment.setLeadsFollowUpItem(resp)
                        } else {
                            fragment.setEmptyFollowUp()
                        }
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        fragment.showLoading(false)
                        fragment.setEmptyFollowUp()
                    }

                    override fun onComplete() {

                    }

                })
    }

    /**
     * No loading indicator is shown for this call, and followUp.id must be non-null because !!
     * throws before any request is built.
     */
    fun changesStatus(followUp: FollowUp, status: Int) {
        ApiClient.getRxInstance(fragment.context).create(ApiServices::class.java).changesFollowUpAsStatus(followUp.id!!, status)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<BaseResponse<String>> {
                    override fun onSubscribe(d: Disposable) {
                        lastRequest = d
                    }

                    override fun onNext(resp: BaseResponse<String>) {
                        if (resp.status!!) {
                            // After a successful change, the fragment reloads the follow-up list
                            // from its first page, as on resume, so the new status appears once.
                            fragment.onResume()
                        } else {
                            Toast.makeText(fragment.context, resp.message, Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // onError has no server message to show, so a fixed string resource is
                        // used instead.
                        Toast.makeText(fragment.context, fragment.context!!.getString(R.string.failed_to_changes_follow_up_status), Toast.LENGTH_LONG).show()
                    }

                    override fun onComplete() {

                    }

                })
    }
}
