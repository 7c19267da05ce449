/*
 * A base activity that passes each lifecycle event on to the application object, sets up toolbars,
 * starts and stops RunInBackgroundService, and shows toasts and bottom-sheet error messages.
 * crmApp is assigned in onCreate and read by every later lifecycle override, so it must be set
 * before onStart and onResume run. Connectivity is checked on each resume. If the device is
 * offline, the error sheet is shown and connectivityCallback is registered once, so later changes
 * update isConnected and a lost network shows the sheet again. The callback stays registered until
 * onDestroy.
 */
package co.telnebex.crm.modules.base

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import co.telnebex.crm.CrmApp
import co.telnebex.crm.R
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.helpers.LocaleHelper
import co.telnebex.crm.modules.auth.login.PhoneLoginActivity
import co.telnebex.crm.services.RunInBackgroundService

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.FirebaseApp

abstract class BaseActivity : AppCompatActivity() {

    /**
     * The application object, cast from `application` in onCreate, which receives each lifecycle
     * event this activity forwards.
     */
    protected lateinit var crmApp: CrmApp

    /**
     * True once connectivityCallback is registered, so it is registered at most once and
     * unregistered in onDestroy only when it was registered.
     */
    private var isMonitoringConnectivity = false

    private val connectivityCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            isConnected = true
        }

        override fun onLost(network: Network) {
            isConnected = false
            // Called on a system thread, so the sheet is shown from the main thread.
            runOnUiThread { showErrorStateDialog(getString(R.string.no_internet_connection)) }
        }
    }

    /**
     * Shows the title in both the toolbar and the action bar and enables the up arrow, which
     * onOptionsItemSelected turns into a back press.
     */
    fun initActionBar(toolbar: Toolbar, title: String) {
        toolbar.title = title
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setTitle(title)
        }
    }

    /**
     * Up (android.R.id.home) acts as back, and the item is still passed to super, whose result is
     * returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends the START action to RunInBackgroundService. From O on, the platform requires
     * startForegroundService, after which the service must call startForeground.
     */
    fun startForegroundApp() {
        var intent = Intent(this, RunInBackgroundService::class.java)
        intent.action = KeyConstants.START_FOREGROUND_SERVICE
        // for android version O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * Asks the system to stop RunInBackgroundService, the service that startForegroundApp starts.
     */
    fun stopForegroundApp() {
        var stopIntent = Intent(this, RunInBackgroundService::class.java)
        stopIntent.action = KeyConstants.STOP_FOREGROUND_SERVICE
        stopService(stopIntent)
    }

    /**
     * Variant for layouts with their own title TextView. The toolbar and action-bar titles are
     * cleared so only titleToolbar shows text, and a close icon replaces the up arrow. A null
     * toolbar or TextView is skipped.
     */
    fun initActionBar(toolbar: Toolbar?, title: String, titleToolbar: TextView?) {
        toolbar?.title = null
        toolbar?.setNavigationIcon(R.drawable.ic_close_black)
        titleToolbar?.text = title
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setTitle(null)
        }
    }

    fun showToastMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Wipes the stored user data first, then sends the user back to phone login through
     * clearStart.
     */
    fun clearData() {
        LocalData.clearUserData()
        PhoneLoginActivity.clearStart(this)
    }

    /**
     * clearData runs on the calling thread, and the toast is posted to the main thread, so this
     * can be called from a background callback.
     */
    fun logoutUser() {
        clearData()
        runOnUiThread {
            showToastMessage(getString(R.string.unauthenticated))
        }
    }

    private fun setDefaultLanguage() {
        LocaleHelper.setDefaultLanguage(this)
    }

    /**
     * super runs first, and Firebase is initialised before the application object is notified and
     * the default locale is applied. Any exception here is printed and not rethrown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            FirebaseApp.initializeApp(this)
            crmApp = application as CrmApp
            crmApp.onActivityCreated(this, savedInstanceState)
            setDefaultLanguage();
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        crmApp.onActivityResumed(this)
        checkConnectivity()
    }

    override fun onPause() {
        super.onPause()
        crmApp.onActivityPaused(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        crmApp.onActivityDestroyed(this)
        // The callback refers to this activity, so it is released with it.
        if (isMonitoringConnectivity)
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(connectivityCallback)
    }

    override fun onStart() {
        super.onStart()
        crmApp.onActivityStarted(this)
    }

    override fun onStop() {
        super.onStop()
        crmApp.onActivityStopped(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        crmApp.onActivitySaveInstanceState(this, outState)
    }

    /**
     * Each call inflates a new sheet, so repeated calls can stack sheets. If the window token is
     * no longer valid, show throws BadTokenException, which is printed. The close listener is
     * attached either way.
     */
    fun showErrorStateDialog(message: String) {
        val view = layoutInflater.inflate(R.layout.dialog_error_state, null)
        val dialog = BottomSheetDialog(this)
        val messageView = view.findViewById<TextView>(R.id.message)
        messageView.text = message
        try{
            dialog.setContentView(view)
            dialog.show()
        }catch (e:WindowManager.BadTokenException){
            e.printStackTrace()
        }
        val closeView = view.findViewById<ImageView>(R.id.close)
        closeView.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Starts as true. It is then set on each resume by checkConnectivity and afterwards by
     * connectivityCallback.
     */
    var isConnected: Boolean = true

    /**
     * A network that is connected or still connecting counts as online. Nothing is registered
     * while the device is online, so the callback exists only after an offline resume.
     */
    private fun checkConnectivity() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        isConnected = activeNetwork != null && activeNetwork!!.isConnectedOrConnecting
        if (!isConnected) {
            showErrorStateDialog(getString(R.string.no_internet_connection))

            // the same callback may only be registered once
            if (!isMonitoringConnectivity) {
                cm.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
                    connectivityCallback
                )
                isMonitoringConnectivity = true
            }
        }
    }
}
