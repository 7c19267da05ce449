/*
 * Shows the signed-in user's profile, with logout, language change and agent management entry
 * points. onViewCreated wires the buttons and fills the views from LocalData; if no stored profile
 * exists, clearData sends the user back to login. Logout calls the API through RxJava and shares
 * clearData with the missing-profile path, so either ends the session in the same way. The
 * subscription is kept in logoutRequest so that onDestroy can cancel it while the request is in
 * flight.
 */
package co.telnebex.crm.modules.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import co.telnebex.crm.R
import co.telnebex.crm.analytics.FirebaseAnalyticsManager
import co.telnebex.crm.common.customviews.CircleInitialsView
import co.telnebex.crm.constants.Constants
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.data.model.UserProfile
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.helpers.AgentStatusHelper
import co.telnebex.crm.modules.agentmanagement.AgentListActivity
import co.telnebex.crm.modules.auth.login.PhoneLoginActivity
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper

import com.github.loadingview.LoadingView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ProfileFragment : Fragment() {

    /**
     * Set in onSubscribe of the logout call and disposed in onDestroy, so that no result callback
     * touches a destroyed fragment.
     */
    private var logoutRequest: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view?.findViewById<Button>(R.id.btn_logout)!!.setOnClickListener { userLogout() }
        this.view?.findViewById<RelativeLayout>(R.id.layout_change_language)!!.setOnClickListener {
            ChangeLanguageActivity.start(context!!)
        }
        this.view?.findViewById<RelativeLayout>(R.id.layout_management)!!.setOnClickListener {
            AgentListActivity.start(context!!)
        }

        initProfile()
        initAppVersion()
    }

    /**
     * A missing profile clears the session and returns before any view is filled; a null isManager
     * counts as not a manager, and this code never hides the management layout, it only shows it.
     */
    private fun initProfile() {
        val userProfile: UserProfile = LocalData.getUserProfile() ?: run {
            clearData()
            return
        }
        if (userProfile.isManager != null && userProfile.isManager!!) {
            view?.findViewById<LinearLayout>(R.id.layout_agent_management)!!.visibility = View.VISIBLE
        }
        view?.findViewById<TextView>(R.id.name)!!.setText(userProfile.fullName)
        view?.findViewById<TextView>(R.id.phone)!!.setText(userProfile.telephone)
        view?.findViewById<TextView>(R.id.email)!!.setText(userProfile.email)
        initInitialView(userProfile.fullName.toString())
    }

    /**
     * Any failure, such as a null activity, is caught and printed, so the avatar is simply left
     * out. The layout params are in pixels, 150 by 150.
     */
    fun initInitialView(name: String) {
        try {
            var circleInitialsView = CircleInitialsView(activity, ContextCompat.getColor(activity!!.applicationContext, R.color.text_color_pink), 24f, ContextCompat.getColor(activity!!.applicationContext, R.color.white), name)
            circleInitialsView.layoutParams = ViewGroup.LayoutParams(150, 150)
            // Existing children are removed first so that repeated calls don't stack several
            // avatars.
            view?.findViewById<LinearLayout>(R.id.layout_initial)!!.removeAllViews()
            view?.findViewById<LinearLayout>(R.id.layout_initial)!!.addView(circleInitialsView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The label from resources is followed by a version number fixed in this code.
     */
    private fun initAppVersion() {
        val appVersion = "${getString(R.string.app_version)} 1.3.1"
        view?.findViewById<TextView>(R.id.app_version)!!.setText(appVersion)
    }

    /**
     * The agent status is updated while the user data still exists; the stored user data is
     * cleared, and then the login screen is opened and the analytics identity is updated.
     */
    private fun clearData() {
        AgentStatusHelper.updateAgentStatus(context!!, AgentStatusHelper.getActivityStatus(Constants.NOT_LOGGED_IN))
        LocalData.clearUserData()
        PhoneLoginActivity.clearStart(activity!!)
        FirebaseAnalyticsManager.identify()
    }

    /**
     * The animation is started before the view is shown and stopped before it is hidden.
     */
    fun showLoading(isShow: Boolean) {
        if (isShow) {
            view?.findViewById<LoadingView>(R.id.loadingView)!!.start()
            view?.findViewById<LoadingView>(R.id.loadingView)!!.visibility = View.VISIBLE
        } else {
            view?.findViewById<LoadingView>(R.id.loadingView)!!.stop()
            view?.findViewById<LoadingView>(R.id.loadingView)!!.visibility = View.GONE
        }
    }

    /**
     * The request runs on a new thread and its callbacks run on the main thread, so the views and
     * toasts can be changed there. A status of false shows two toasts, a generic failure text and
     * then the server's message. Only a status of true clears the session, and onComplete does
     * nothing.
     */
    fun userLogout() {
        showLoading(true)
        ApiClient.getRxInstance(activity).create(ApiServices::class.java).logout()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object : Observer<BaseResponse<String>> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    logoutRequest = d
                }

                override fun onNext(resp: BaseResponse<String>) {
                    showLoading(false)
                    if (!resp.status!!) {
                        Toast.makeText(activity!!, activity!!.getText(R.string.failed_logout_user), Toast.LENGTH_LONG).show()
                        Toast.makeText(activity!!, resp.message, Toast.LENGTH_LONG).show()
                    } else {
                        clearData()
                    }
                }

                // A network or parse error only hides the loader and shows a message, so the user
                // stays signed in.
                override fun onError(e: Throwable) {
                    showLoading(false)
                    e.printStackTrace()
                    Toast.makeText(activity!!, ExceptionHelper.getMessage(e), Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Assumes the host is a MainActivity; resets its selectedIndex to 0 each time this fragment
     * resumes.
     */
    override fun onResume() {
        super.onResume()

        (activity as MainActivity).selectedIndex = 0
    }

    override fun onDestroy() {
        logoutRequest?.dispose()
        super.onDestroy()
    }
}
