/*
 * Loads one page of a lead's action logs and reports the result back to ActionLogsFragment. It
 * turns the loading view on before the request and runs the call on a new thread. Results are
 * delivered on the main thread. On success the response goes to initLogs, then loading is hidden.
 * On error loading is hidden, a message is shown as a toast and showEmptyLogs is called.
 */
package co.telnebex.crm.modules.myleads.details.actionlogs

import co.telnebex.crm.data.model.ActionLog
import co.telnebex.crm.data.model.response.BasePaginationResp
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ActionLogsController(val fragment: ActionLogsFragment) : BaseController() {
    /**
     * page and pageLimit are passed to the API unchanged; the fragment starts at page 0 and asks
     * for 10 logs per page.
     */
    fun getActionLogsByLeadId(leadId: String, page: Int, pageLimit: Int) {
        fragment.showLoading(true)
        ApiClient.getRxInstance(fragment.context)
            .create(ApiServices::class.java)
            .getActionLogsByLead(leadId, page, pageLimit)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object : Observer<BasePaginationResp<ArrayList<ActionLog>>> {
                override fun onSubscribe(d: Disposable) {
                    // Stores the subscription in BaseController's lastRequest; each call of this
                    // method replaces it with the newest one.
                    lastRequest = d
                }

                // A failure of the first page shows the empty state; a next page's failure keeps
                // the listed logs.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    fragment.showLoading(false)
                    fragment.showToastMessage(ExceptionHelper.getMessage(e))
                    fragment.showEmptyLogs()
                }

                // Nothing is needed on completion, because onNext already hides loading.
                override fun onComplete() {
                }

                override fun onNext(resp: BasePaginationResp<ArrayList<ActionLog>>) {
                    // The page is added before loading is hidden, so the list becomes visible with
                    // the new logs already in it.
                    fragment?.initLogs(resp)
                    fragment.showLoading(false)

                }

            })

    }
}
