/*
 * Loads one page of leads for a status from the REST service and hands the result to
 * LeadsStatusFragment. getLeadsByStatus shows the loading indicator, runs the request on a new
 * thread and handles the reply on the Android main thread. A successful reply fills the list,
 * while a failed status or an error shows a toast and empties it.
 */
package co.telnebex.crm.modules.myleads

import co.telnebex.crm.R
import co.telnebex.crm.data.LeadFilter
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.response.BasePaginationResp
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

class LeadsStatusController(val fragment: LeadsStatusFragment): BaseController() {
    /**
     * The filter fields go to getLeads in order: filterBy, sortBy, sortCondition, page, pageLimit,
     * keyword; statusLabelId may be null.
     */
    fun getLeadsByStatus(status: Int, leadFilter: LeadFilter, statusLabelId: Int?) {
        fragment.showLoading(true)
        ApiClient.getRxInstance(fragment.context).create(ApiServices::class.java)
            .getLeads(
                status,
                leadFilter.filterBy,
                leadFilter.sortBy,
                leadFilter.sortCondition,
                leadFilter.page,
                leadFilter.pageLimit,
                leadFilter.keyword,
                statusLabelId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object : Observer<BasePaginationResp<ArrayList<Lead>>> {
                override fun onComplete() {}

                override fun onSubscribe(d: Disposable) {
                    // Stores the subscription in the lastRequest field inherited from
                    // BaseController.
                    lastRequest = d
                }

                override fun onNext(resp: BasePaginationResp<ArrayList<Lead>>) {
                    // Only a status equal to true counts as success; any other value takes the
                    // failure branch.
                    if (resp.status == true) fragment.setLeads(resp)
                    else {
                        // With no fragment context no toast is shown, but the list is still
                        // emptied.
                        fragment.context?.getString(R.string.failed_get_data)
                            ?.let { fragment.showToast(message = it) }
                        fragment.setEmptyLeads()
                    }
                    fragment.showLoading(false)
                }


                // Errors get the same cleanup as a failed status, with the message taken from
                // ExceptionHelper.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    fragment.showLoading(false)
                    fragment.showToast(message = ExceptionHelper.getMessage(e))
                    fragment.setEmptyLeads()
                }
            })
    }
}
