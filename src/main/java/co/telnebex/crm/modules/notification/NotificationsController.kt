/*
 * Runs the notification requests for NotificationsActivity and reports the results back to it.
 * Each request subscribes on a new thread and observes on the main thread, so the callbacks can
 * touch the activity's views. onSubscribe keeps each request's handle in lastRequest.
 */
package co.telnebex.crm.modules.notification

import co.telnebex.crm.data.model.Notification
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseController
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class NotificationsController(val activity:NotificationsActivity):BaseController(){
  fun getNotifications(){
    // The placeholder shows before the request, and both onNext and onError hide it again.
    activity.showLoading(true)
    ApiClient.getRxInstance(activity).create(ApiServices::class.java).getNotifications()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeOn(Schedulers.newThread())
      .subscribe(object: Observer<BaseResponse<ArrayList<Notification>>> {
        override fun onComplete() {
        }

        override fun onSubscribe(d: Disposable) {
          lastRequest = d
        }

        override fun onNext(resp: BaseResponse<ArrayList<Notification>>) {
          // The list is bound before the placeholder is hidden, so it appears already filled.
          activity.initNotifications(resp.data!!)
          activity.showLoading(false)
        }

        override fun onError(e: Throwable) {
          e.printStackTrace()
          activity.showLoading(false)
          // ExceptionHelper turns the error into the text shown to the user.
          activity.showToastMessage(ExceptionHelper.getMessage(e))
        }

      })
  }

  fun readNotification(id:String) {
    ApiClient.getRxInstance(activity).create(ApiServices::class.java).updateReadNotification(id)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeOn(Schedulers.newThread())
      .subscribe(object: Observer<BaseResponse<String>> {
        override fun onComplete() {
        }

        override fun onSubscribe(d: Disposable) {
          lastRequest = d
        }

        // The response body is not used, and success changes nothing on the screen.
        override fun onNext(resp: BaseResponse<String>) {
          activity.let {
          }
        }

        override fun onError(e: Throwable) {
          e.printStackTrace()
          activity.showLoading(false)
          activity.showToastMessage(ExceptionHelper.getMessage(e))
        }

      })
  }
}
