/*
 * Lets a subclass screen pick a country code from a list fetched from the server and shown in a
 * dialog. showCountryCodeDialog builds the dialog and starts getCountries. The reply goes to
 * initCountryCode, which fills the dialog's list and only then shows it. A tap on a row comes back
 * through onItemClick, which hands the choice to the subclass's onCountryCodeSelected and closes
 * the dialog.
 */
package co.telnebex.crm.modules.base.countrycode

import android.app.Dialog
import android.view.Window

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.telnebex.crm.R
import co.telnebex.crm.data.model.CountryCode
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.base.BaseActivity
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

abstract class BaseCountryCodeActivity : BaseActivity(),
    CountryCodeAdapter.OnItemClickListener {

    /**
     * Set anew on each showCountryCodeDialog call. initCountryCode and onItemClick both run only
     * after that call, so the lateinit is filled by the time they read it.
     */
    private lateinit var dialog: Dialog
    /**
     * Held so onDestroy can cancel a request still in flight; each getCountries call replaces it.
     */
    private var countriesRequest: Disposable? = null

    override fun onItemClick(item: CountryCode) {
        onCountryCodeSelected(item)
        dialog.dismiss()
    }

    protected fun showCountryCodeDialog() {
        dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_country_code)
        // The dialog is not shown here. It appears only once the list arrives, and stays hidden if
        // the request fails.
        getCountries()
    }

    private fun initCountryCode(data: ArrayList<CountryCode>?) {
        val adapter = CountryCodeAdapter(data, this)
        adapter.listener = this
        dialog.findViewById<RecyclerView>(R.id.recycler_country_code).layoutManager =
            LinearLayoutManager(this)

        dialog.findViewById<RecyclerView>(R.id.recycler_country_code).setHasFixedSize(true)
        dialog.findViewById<RecyclerView>(R.id.recycler_country_code).adapter = adapter
        dialog.show()
    }

    fun getCountries() {
        // The request runs on a new thread and its callbacks come back on the main thread, where
        // the dialog's views can be touched.
        ApiClient.getRxInstance(this).create(ApiServices::class.java).countries
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object : Observer<BaseResponse<ArrayList<CountryCode>>> {

                override fun onSubscribe(d: Disposable) {
                    countriesRequest = d
                }

                override fun onNext(resp: BaseResponse<ArrayList<CountryCode>>) {
                    initCountryCode(resp.data)
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onComplete() {

                }
            })
    }

    override fun onDestroy() {
        // Cancelling here keeps a late reply from reaching initCountryCode after the screen is
        // gone.
        countriesRequest?.dispose()
        super.onDestroy()
    }

    abstract fun onCountryCodeSelected(countryCode: CountryCode)
}
