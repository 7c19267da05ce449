/*
 * Sends an OTP request for a phone number and routes the outcome back to PhoneLoginActivity.
 * requestOTP shows the activity's loading overlay, runs the ApiServices call on a new thread and
 * handles the response on the main thread. There it hides the overlay and then opens phone
 * verification, shows the server's message as a toast, or shows an error dialog.
 */
package co.telnebex.crm.modules.auth.login

import co.telnebex.crm.R
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class LoginController(
        val activity : PhoneLoginActivity
) : BaseController() {
    fun requestOTP(phone : String, state : Int) {
        activity.showLoading(true)
        val service = ApiClient.getRxInstance(activity).create(ApiServices::class.java)
        service.requestOTP(phone, state)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<BaseResponse<String>> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(resp: BaseResponse<String>) {
                        activity.showLoading(false)
                        // Only a response whose code equals BaseResponse.SUCCEED is read further.
                        // A null or different code ends in the same error dialog that onError
                        // shows for a failed call.
                        if (resp.code != null && resp.code == BaseResponse.SUCCEED) {
                            if (resp.status!!) {
                                activity.goToVerifyPhoneNumber()
                            } else {
                                activity.showToastMessage(resp.message.toString())
                            }
                        } else {
                            activity.showErrorStateDialog(activity.getString(R.string.internal_server_error))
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
