/*
 * Loads the manager's agents from the API and drives AgentListActivity's loading state and list
 * from the result. The request is subscribed on a new thread, while its callbacks are observed on
 * the main thread. That lets the callbacks touch the activity's views directly.
 */
package co.telnebex.crm.modules.agentmanagement

import co.telnebex.crm.data.model.Agent
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AgentListController(val activity: AgentListActivity) : BaseController() {

    fun getAgentList() {
        activity.showLoading(true)
        ApiClient.getRxInstance(activity)
            .create(
                ApiServices::class.java
            )
            .getAgentsByManager()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object : Observer<BaseResponse<ArrayList<Agent>>> {
                override fun onSubscribe(d: Disposable) {
                    // Keeps the subscription in lastRequest, which comes from BaseController.
                    lastRequest = d
                }

                override fun onNext(resp: BaseResponse<ArrayList<Agent>>) {
                    // The list is filled before the shimmer is hidden, so the list becomes visible
                    // with its adapter already set.
                    activity?.initAgents(resp.data!!)
                    activity.showLoading(false)
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // Errors also end the loading state, then show a message built by
                    // ExceptionHelper, so the shimmer does not keep running.
                    activity.showLoading(false)
                    activity.showToastMessage(ExceptionHelper.getMessage(e))
                }

                override fun onComplete() {}
            })
    }
}
