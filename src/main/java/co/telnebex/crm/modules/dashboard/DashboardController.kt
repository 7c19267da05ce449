/*
 * Drives the dashboard screen's server calls: the user's availability status, device registration
 * and lead counts per status. Each request runs on a new thread and reports back on the main
 * thread. That lets its callbacks update DashboardFragment and toast or show loading through
 * MainActivity. updateDeviceInfo chains into setAvailabilityStatus once the device is accepted.
 * The status calls and the lead-count call store their subscription in lastRequest, so the newest
 * call overwrites the previous one. Availability is an Int status on the wire and a Boolean switch
 * on screen, and the private helpers map between the two.
 */
package co.telnebex.crm.modules.dashboard

import android.widget.Toast

import co.telnebex.crm.R
import co.telnebex.crm.constants.Constants
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.data.model.response.LeadsCountResp
import co.telnebex.crm.data.model.response.UserStatusResp
import co.telnebex.crm.helpers.PublicRequestHelper
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class DashboardController(val dashboardFragment: DashboardFragment)
    : BaseController() {

    /**
     * The fragment must already be attached to a MainActivity when the controller is built,
     * because its context is cast right away.
     */
    val activity: MainActivity = dashboardFragment.context as MainActivity

    /**
     * Sends the device id and app version first, and only changes the availability status once the
     * server accepts them. This subscription is not stored in lastRequest.
     */
    fun updateDeviceInfo(status: Int) {
        ApiClient.getRxInstance(activity)
                .create(ApiServices::class.java)
                .addUserDevice(PublicRequestHelper.getDeviceInfo().deviceId, PublicRequestHelper.getDeviceInfo().appVersion)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object: Observer<BaseResponse<String>> {
                    override fun onSubscribe(d: Disposable) {}

                    override fun onNext(t: BaseResponse<String>) {
                        if (t.status!!) {
                            // Forwards the caller's status, so the status change happens only
                            // after the device registration succeeds.
                            setAvailabilityStatus(status)
                        }
                        else {
                            activity.showToastMessage(activity.getString(R.string.failed_set_status))
                        }
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        Toast.makeText(activity, ExceptionHelper.getMessage(e), Toast.LENGTH_LONG).show()
                    }

                    override fun onComplete() {}
                })
    }

    /**
     * Does nothing when logged out. On success the switch is set to match the status that was
     * sent. On a server-side failure it is set to the opposite value. Example: sending
     * STATUS_AVAILABLE and getting status false gives getOppositeStatus false, so the switch turns
     * off.
     */
    fun setAvailabilityStatus(status: Int) {
        if (!LocalData.isLoggedIn()) return

        ApiClient.getRxInstance(activity)
            .create(ApiServices::class.java)
            .setStatus(status)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object: Observer<BaseResponse<String>> {
                override fun onSubscribe(d: Disposable) {
                    lastRequest = d
                }

                override fun onNext(t: BaseResponse<String>) {
                    if (activity != null) {
                        if (t.status!!) {
                            activity.showToastMessage(t.message.toString())
                            dashboardFragment.setSwitchAvailable(getBooleanStatus(status))
                        }
                        else {
                            dashboardFragment.setSwitchAvailable(getOppositeStatus(status))
                            activity.showToastMessage(activity.getString(R.string.failed_set_status))
                        }
                    }
                }

                // On a network or parse error the switch is left as it is. The user sees both a
                // toast and the error-state dialog.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    activity.showToastMessage(ExceptionHelper.getMessage(e))
                    activity.showErrorStateDialog(ExceptionHelper.getMessage(e))
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Shows loading before the request. Both onNext and onError hide it again, so the indicator
     * clears on success, on server failure and on error.
     */
    fun getAvailabilityStatus() {
        activity.showLoading(true)

        ApiClient.getRxInstance(activity)
            .create(ApiServices::class.java)
            .getStatus()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object: Observer<BaseResponse<UserStatusResp>> {
                override fun onSubscribe(d: Disposable) {
                    lastRequest = d
                }

                override fun onNext(t: BaseResponse<UserStatusResp>) {
                    if (activity != null) {
                        activity.showLoading(false)
                        if (t.status!!) {
                            // Sets the switch from the server's availableStatus, which is on only
                            // when it equals STATUS_AVAILABLE.
                            dashboardFragment.setSwitchAvailable(getBooleanStatus(t.data!!.availableStatus!!))
                        }
                        else {
                            activity.showToastMessage(activity.getString(R.string.failed_set_status))
                        }
                    }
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
     * Fetches the count for one lead status and passes the saved lead filter from LocalData along
     * with it. A screen that needs several counts calls this once per status.
     */
    fun getLeadsCount(status: Int) {
        if (!LocalData.isLoggedIn()) return

        ApiClient.getRxInstance(activity)
            .create(ApiServices::class.java)
            .getLeadsCountByStatus(status, LocalData.getFilterLeads())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object: Observer<BaseResponse<LeadsCountResp>> {
                override fun onSubscribe(d: Disposable) {
                    lastRequest = d
                }

                override fun onNext(t: BaseResponse<LeadsCountResp>) {
                    if (activity != null) {
                        if (t.status!!) {
                            dashboardFragment.setLeadCount(status, t.data!!.leadCount!!)
                        }
                        else {
                            activity.showToastMessage(activity.getString(R.string.failed_get_leads_count))
                        }

                        // The leads-count loading indicator is turned off only by the
                        // LEAD_STATUS_DROPPED response. Calls for other statuses never clear it.
                        if (status == Lead.LEAD_STATUS_DROPPED) {
                            dashboardFragment.showLoadingLeadsCount(false)
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    // Repeats the dropped-status check from onNext, so an error on that request
                    // also turns off the indicator.
                    if (status == Lead.LEAD_STATUS_DROPPED) {
                        dashboardFragment.showLoadingLeadsCount(false)
                    }
                    e.printStackTrace()

                    activity.showToastMessage(ExceptionHelper.getMessage(e))
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Used to revert the switch after a failed change. STATUS_AVAILABLE gives false, and any other
     * value gives true.
     */
    private fun getOppositeStatus(status: Int): Boolean {
        return status != Constants.STATUS_AVAILABLE
    }

    private fun getBooleanStatus(status: Int): Boolean {
        return status == Constants.STATUS_AVAILABLE
    }

    /**
     * Turns the switch state back into the Int the API expects. It round-trips with
     * getBooleanStatus: true → STATUS_AVAILABLE → true.
     */
    fun getIntegerStatus(status: Boolean): Int {
        return if (status) {
            Constants.STATUS_AVAILABLE
        } else {
            Constants.STATUS_UNAVAILABLE
        }
    }
}
