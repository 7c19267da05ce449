/*
 * Sends the phone-verification requests for VerifyPhoneNumberActivity and reports each result back
 * through that activity's methods. Each call builds a fresh service from ApiClient, runs the
 * request on a new thread and delivers its callbacks on the main thread. verifyOTP and requestOTP
 * wrap the request in the loading overlay and check the response code before the status flag. A
 * successful verifyOTP hands the login data to the activity and then registers the device with
 * updateDeviceInfo.
 */
package co.telnebex.crm.modules.auth.verification

import android.widget.Toast
import co.telnebex.crm.R
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.data.model.response.LoginResp
import co.telnebex.crm.helpers.PublicRequestHelper
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Holds the activity that every callback updates; the activity creates a new controller for each
 * button press.
 */
class VerifyController(val activity: VerifyPhoneNumberActivity) : BaseController() {

    /**
     * The overlay is shown before the call and hidden first thing in both onNext and onError, so
     * any outcome that reaches either callback removes it.
     */
    fun verifyOTP(phone: String, code: String) {
        activity.showLoading(true)
        ApiClient
            .getRxInstance(activity)
            .create(ApiServices::class.java)
            .verifyOTP(phone, code)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object : Observer<BaseResponse<LoginResp>> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(resp: BaseResponse<LoginResp>) {
                    activity.showLoading(false)

                    // A null code, or any code other than BaseResponse.SUCCEED, is treated as a
                    // server error, and status and message are then ignored.
                    if (resp.code == null || resp.code != BaseResponse.SUCCEED) {
                        activity.showErrorStateDialog(activity.getString(R.string.internal_server_error))
                        return
                    }

                    // Once the code is valid, status picks the branch: true logs in, and false
                    // shows the server's message as a toast.
                    if (resp.status!!) {
                        activity.handleSuccessLogin(resp.data!!)
                        // Runs only after handleSuccessLogin has stored the token and profile in
                        // LocalData and started MainActivity.
                        updateDeviceInfo()
                    } else {
                        activity.showToastMessage(resp.message.toString())
                    }
                }

                // Every exception, whatever its type, shows the same generic error dialog as a bad
                // response code.
                override fun onError(e: Throwable) {
                    activity.showLoading(false)
                    e.printStackTrace()
                    activity.showErrorStateDialog(activity.getString(R.string.internal_server_error))
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * Sends the device id and app version from PublicRequestHelper without touching the loading
     * overlay, so any failure only produces a toast.
     */
    fun updateDeviceInfo() {
        ApiClient
            .getRxInstance(activity)
            .create(ApiServices::class.java)
            .addUserDevice(
                PublicRequestHelper.getDeviceInfo().deviceId,
                PublicRequestHelper.getDeviceInfo().appVersion
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object : Observer<BaseResponse<String>> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(resp: BaseResponse<String>) {
                    // Unlike the other two calls, code is not checked here. A missing status counts
                    // as a failure.
                    if (resp.status != true) {
                        Toast.makeText(
                            activity,
                            activity.getText(R.string.failed_update_device),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                // Unlike the other two calls, the toast text comes from ExceptionHelper for this
                // specific exception.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    Toast.makeText(
                        activity,
                        ExceptionHelper.getMessage(e),
                        Toast.LENGTH_LONG
                    ).show()
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * state is forwarded unchanged to the server; the activity raises it before each resend.
     */
    fun requestOTP(phone: String, state: Int) {
        activity.showLoading(true)
        ApiClient
            .getRxInstance(activity)
            .create(ApiServices::class.java)
            .requestOTP(phone, state)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object : Observer<BaseResponse<String>> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(resp: BaseResponse<String>) {
                    activity.showLoading(false)

                    if (resp.code == null || resp.code != BaseResponse.SUCCEED) {
                        activity.showErrorStateDialog(activity.getString(R.string.internal_server_error))
                        return
                    }

                    // Only a successful request restarts the countdown, so after a failed resend
                    // the resend link stays clickable.
                    if (resp.status!!) {
                        activity.startCountDownTimer()
                    } else {
                        activity.showToastMessage(resp.message.toString())
                    }
                }

                override fun onError(e: Throwable) {
                    activity.showLoading(false)
                    e.printStackTrace()
                    activity.showErrorStateDialog(activity.getString(R.string.internal_server_error))
                }

                override fun onComplete() {
                }
            })
    }
}
