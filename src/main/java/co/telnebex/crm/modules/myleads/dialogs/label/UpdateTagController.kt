/*
 * Loads the list of labels from the API for UpdateTagDialogFragment and hands the outcome back to
 * that dialog, keeping the request's Disposable in lastRequest so the dialog can end it when its
 * view is destroyed.
 */
package co.telnebex.crm.modules.myleads.dialogs.label

import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.data.model.response.Label
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class UpdateTagController(private val dialog: UpdateTagDialogFragment) : BaseController() {

    fun getLabel(){
        dialog.showLoading()
        val apiServices = ApiClient.getRxInstance(dialog.context).create(ApiServices::class.java)
        // The request runs on a new thread and its callbacks on the main thread, where the
        // dialog's views may be touched.
        apiServices.labelProduct
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<BaseResponse<List<Label>>> {

                        override fun onSubscribe(d: Disposable) {
                            lastRequest = d
                        }

                        override fun onNext(data: BaseResponse<List<Label>>) {
                            // Data is shown only when status is true; a false or null status ends
                            // the request with nothing shown and no message.
                            if (data.status == true) {
                                    dialog.showData(data.data)
                            }
                        }

                        // Network and parsing failures arrive here and are turned into toast text
                        // by ExceptionHelper.
                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                            dialog.hideLoading()
                            dialog.showToastMessage(ExceptionHelper.getMessage(e))
                        }

                        override fun onComplete() {
                        }
                    })
    }

}
