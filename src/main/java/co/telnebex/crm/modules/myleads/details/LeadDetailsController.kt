/*
 * Loads, relabels and deletes a single lead through the REST service built by ApiClient, and
 * reports each outcome to the screen passed in. Every call runs its request on a new thread and
 * delivers results on the Android main thread, so the screen callbacks run on the UI thread. A
 * controller made with only a fragment serves getLeadById, while the other calls talk only to the
 * activity; when that screen is null, its safe calls do nothing. Each subscription is stored in
 * lastRequest so cleanUpResource can cancel the latest one.
 */
package co.telnebex.crm.modules.myleads.details

import co.telnebex.crm.R
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.data.model.response.Label
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class LeadDetailsController(
  val fragment: LeadDetailsFragment? = null,
  val activity: LeadDetailsActivity? = null
) {
  /**
   * Holds only the most recent subscription, since each request's onSubscribe replaces it; it
   * stays unset until the first request subscribes.
   */
  private lateinit var lastRequest: Disposable

  /**
   * Cancels the latest request; call it only after some request has subscribed, because reading an
   * unset lateinit property throws.
   */
  fun cleanUpResource() {
    lastRequest.dispose()
  }

  /**
   * On the fragment path, a response without data leaves the shown fields as they are but still
   * hides the loading overlay.
   */
  fun getLeadById(leadId: String) {
    fragment?.showLoading(true)
    ApiClient.getRxInstance(fragment?.context)
      .create(ApiServices::class.java)
      .getLeadDetailById(leadId)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeOn(Schedulers.newThread())
      .subscribe(object : Observer<BaseResponse<Lead>> {
        override fun onComplete() {}

        override fun onSubscribe(d: Disposable) {
          lastRequest = d
        }

        override fun onNext(resp: BaseResponse<Lead>) {
          resp.data?.let { fragment?.initLead(it) }
          fragment?.showLoading(false)
        }

        override fun onError(e: Throwable) {
          e.printStackTrace()
          fragment?.showLoading(false)
          fragment?.showToastMessage(ExceptionHelper.getMessage(e))
        }
      })
  }

  /**
   * On the activity path there is no loading overlay, and a response with no data closes the
   * activity and shows a not-found toast.
   */
  fun getLeadDetailsById(leadId: String) {
    ApiClient.getRxInstance(activity)
      .create(ApiServices::class.java)
      .getLeadDetailById(leadId)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeOn(Schedulers.newThread())
      .subscribe(object : Observer<BaseResponse<Lead>> {
        override fun onComplete() {}

        override fun onSubscribe(d: Disposable) {
          lastRequest = d
        }

        override fun onNext(resp: BaseResponse<Lead>) {
          activity?.apply {
            if (resp.data != null) {
              // Because apply is inline, the elvis return leaves onNext; it only guards the second
              // read of data.
              initLead(resp.data ?: return)
            } else {
              finish()
              showToastMessage(getString(R.string.data_not_found))
            }
          }
        }

        override fun onError(e: Throwable) {
          e.printStackTrace()
          activity?.apply {
            showToastMessage(ExceptionHelper.getMessage(e))
          }
        }
      })
  }

  /**
   * Sends the label's option value as an integer status. On a true status the activity reloads
   * through refreshData, otherwise the server message is toasted, and the overlay is hidden in
   * both cases.
   */
  fun updateLabel(leadId: String, label: Label) {
    activity?.showLoading(true)

    val optionValue = label.optionValue
    // A null optionValue sends no request, so the overlay is hidden again here.
    val observable = if (optionValue == null) {
      activity?.showLoading(false)
      null
    } else {
      ApiClient.getRxInstance(activity)
        .create(ApiServices::class.java)
        .updateStatusAgent(leadId, optionValue.toInt())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.newThread())
    }

    observable?.subscribe(object : Observer<BaseResponse<Any>> {
      override fun onComplete() {}

      override fun onSubscribe(d: Disposable) {
        lastRequest = d
      }

      override fun onNext(response: BaseResponse<Any>) {
        if (response.status == true) {
          activity?.refreshData()
        } else {
          activity?.showToastMessage("${response.message}")
        }

        activity?.showLoading(false)
      }

      override fun onError(e: Throwable) {
        e.printStackTrace()
        activity?.showLoading(false)
        activity?.showToastMessage(ExceptionHelper.getMessage(e))
      }

    })
  }

  /**
   * The server message is toasted whatever the outcome, and only a true status closes the
   * activity.
   */
  fun deleteLead(id: String?) {
    activity?.showLoading(true)

    val observable = ApiClient.getRxInstance(activity)
      .create(ApiServices::class.java)
      .deleteLead(id)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeOn(Schedulers.newThread())

    observable?.subscribe(object : Observer<BaseResponse<Any>> {
      override fun onComplete() {}

      override fun onSubscribe(d: Disposable) {
        lastRequest = d
      }

      override fun onNext(response: BaseResponse<Any>) {
        activity?.showToastMessage("${response.message}")
        activity?.showLoading(false)

        if (response.status == true) {
          activity?.finish()
        }
      }

      override fun onError(e: Throwable) {
        e.printStackTrace()
        activity?.showLoading(false)
        activity?.showToastMessage(ExceptionHelper.getMessage(e))
      }

    })
  }

}
