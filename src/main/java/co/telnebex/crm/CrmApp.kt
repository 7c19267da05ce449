package co.telnebex.crm

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle

import co.telnebex.crm.notification.OneSignalNotificationOpenedHandler
import co.telnebex.crm.notification.OneSignalNotificationReceivedHandler

import com.google.firebase.FirebaseApp
import com.onesignal.OneSignal
import com.orhanobut.hawk.Hawk

/**
 * The application: sets up storage, push, analytics and the notification channel, and counts the
 * started screens. BaseActivity forwards its lifecycle here itself, so these callbacks are not
 * registered with the framework (that would count every screen twice).
 */
class CrmApp : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        /** Started screens; 0 means none of the app's screens is showing. */
        var activityReferences = 0
            private set

        lateinit var instance: CrmApp
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        activityReferences = 0
        Hawk.init(this).build()
        // The Firebase options come from the google_* settings in config.xml.
        FirebaseApp.initializeApp(this)
        OneSignal.startInit(this)
                .setNotificationReceivedHandler(OneSignalNotificationReceivedHandler(this))
                .setNotificationOpenedHandler(OneSignalNotificationOpenedHandler(this))
                .init()
        createNotificationChannel()
    }

    /**
     * The channel RunInBackgroundService posts its "available" notification to.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(getString(R.string.channel_id),
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .createNotificationChannel(channel)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        activityReferences++
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        activityReferences--
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
