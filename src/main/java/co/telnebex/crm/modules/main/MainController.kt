/*
 * Fetches four pieces of account and lead state from the REST service for the main screen and
 * hands each result back to MainActivity. Each method builds the service from ApiClient, runs the
 * request on a new thread and delivers the Observer callbacks on the Android main thread, so the
 * activity methods it calls run on the UI thread. On error, every method prints the stack trace,
 * hides the loading indicator and shows the message from ExceptionHelper as a toast. Three of the
 * four requests store their Disposable in lastRequest from BaseController, but
 * getAvailabilityStatus does not.
 */
package co.telnebex.crm.modules.main

import co.telnebex.crm.data.LocalData
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.Version
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.data.model.response.UserStatusResp
import co.telnebex.crm.modules.auth.login.PhoneLoginActivity
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Keeps a direct reference to the activity, and each callback below calls methods on it when the
 * response arrives.
 */
class MainController(val activity: MainActivity) : BaseController() {

    fun getAvailabilityStatus() {
        // Shown here and hidden in both onNext and onError, so the indicator clears whether the
        // request succeeds or fails.
        activity.showLoading(true)

        ApiClient.getRxInstance(activity).create(ApiServices::class.java)
            .getStatus().observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread()).subscribe(object :
                Observer<BaseResponse<UserStatusResp>> {

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    activity.showLoading(false)
                    activity.showToastMessage(ExceptionHelper.getMessage(e))
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(resp: BaseResponse<UserStatusResp>) {
                    activity?.run {

                        // The else belongs to the inner if. With a true status, a logged-in user
                        // goes on to checkLastActivity and a logged-out user is sent to the phone
                        // login screen. With a false status nothing is navigated and only the
                        // loading indicator is hidden.
                        if (resp.status!!)
                            if (LocalData.isLoggedIn()) activity?.checkLastActivity() else
                                PhoneLoginActivity.clearStart(this@MainController.activity)    // Start login activity
                    }

                    activity.showLoading(false)
                }

                override fun onComplete() {

                }
            })
    }

    fun checkLeadIfExist(lead: Lead) {
        // Returns before any request when no user is logged in, so no incoming lead can be shown.
        if (!LocalData.isLoggedIn())
            return

        ApiClient.getRxInstance(activity).create(ApiServices::class.java)
            .checkLead(lead.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread()).subscribe(object : Observer<BaseResponse<String>> {
                override fun onSubscribe(d: Disposable) {
                    lastRequest = d
                }

                override fun onNext(resp: BaseResponse<String>) {
                    // Compares with true, so a null status counts the same as false and the
                    // incoming lead is not shown.
                    if (resp.status == true) {
                        activity.showIncomingLead(lead)
                    }
                    // This method never shows the loading indicator; it only hides it, on both the
                    // success and the error path.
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

    fun getNotificationCount() {
        activity.showLoading(true)

        ApiClient.getRxInstance(activity).create(ApiServices::class.java)
            .getNotificationCount().observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread()).subscribe(object :
                Observer<BaseResponse<Int>> {

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    activity.showLoading(false)
                    activity.showToastMessage(ExceptionHelper.getMessage(e))
                }

                override fun onSubscribe(d: Disposable) {
                    lastRequest = d
                }

                override fun onNext(resp: BaseResponse<Int>) {
                    activity?.run {
                        // Only a true status updates the notification count, but the loading
                        // indicator is hidden either way.
                        if (resp.status!!) {
                            activity?.showNotificationCount(resp.data)
                        }
                        activity.showLoading(false)
                    }
                }

                override fun onComplete() {

                }
            })
    }

    fun getVersionCode() {
        activity.showLoading(true)

        ApiClient.getRxInstance(activity).create(ApiServices::class.java)
            .getVersion().observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread()).subscribe(object :
                Observer<BaseResponse<Version>> {

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    activity.showLoading(false)
                    activity.showToastMessage(ExceptionHelper.getMessage(e))
                }

                override fun onSubscribe(d: Disposable) {
                    lastRequest = d
                }

                override fun onNext(resp: BaseResponse<Version>) {
                    activity?.run {
                        // Only a true status passes the server's version value on to
                        // checkVersionCode; otherwise the response only hides the loader.
                        if (resp.status!!) {
                            activity!!.checkVersionCode(resp.data!!.value)
                        }
                        activity.showLoading(false)
                    }
                }

                override fun onComplete() {

                }
            })
    }
}
