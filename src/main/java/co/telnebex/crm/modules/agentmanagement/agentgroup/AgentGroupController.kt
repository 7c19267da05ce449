/*
 * Runs the two server calls behind the agent group screen through RxJava. The network work runs on
 * a new thread and the results arrive on the Android main thread. One call loads an agent's groups
 * and passes them to the activity's initAgentGroups. The other sends a group's new probability
 * and, when the server reports success, asks the activity to refreshList. Each subscription stores
 * its Disposable in the shared lastRequest, so a newer request overwrites the reference to an
 * older one.
 */
package co.telnebex.crm.modules.agentmanagement.agentgroup

import co.telnebex.crm.data.model.AgentGroup
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AgentGroupController(val activity: AgentGroupActivity) : BaseController() {
    fun getAgentGroupDetail(agentId: String) {
        // The loading indicator is turned off again in onNext or onError.
        activity.showLoading(true)
        val observable = ApiClient.getRxInstance(activity)
                .create(ApiServices::class.java)
                .getAgentsDetail(agentId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())

        observable.subscribe(object : Observer<BaseResponse<ArrayList<AgentGroup>>> {
            override fun onSubscribe(d: Disposable) {
                lastRequest = d
            }

            override fun onNext(resp: BaseResponse<ArrayList<AgentGroup>>) {
                if (activity != null) {
                    // The response data must be non-null.
                    activity.initAgentGroups(resp.data!!)
                }
                activity.showLoading(false)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                activity.showLoading(false)
                activity.showToastMessage(ExceptionHelper.getMessage(e))
            }

            override fun onComplete() {

            }
        })
    }

    /**
     * The probability sent is the one the adapter already wrote into agentGroup. userGroupId is
     * sent as its string form.
     */
    fun updateProbability(agentGroup: AgentGroup) {
        val observable = ApiClient.getRxInstance(activity)
                .create(ApiServices::class.java)
                .updateProbability(agentGroup.userGroupId.toString(), agentGroup.probability)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())

        observable.subscribe(object : Observer<BaseResponse<String>> {
            override fun onSubscribe(d: Disposable) {
                lastRequest = d
            }

            override fun onNext(resp: BaseResponse<String>) {
                activity ?: return
                // status must be non-null; the list reloads only when it is true, and a false
                // status does nothing visible.
                if (resp.status!!) {
                    activity.refreshList()
                }
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                // No loading indicator is touched here because updateProbability never shows one.
                activity.showToastMessage(ExceptionHelper.getMessage(e))
            }

            override fun onComplete() {

            }
        })
    }
}
