package co.telnebex.crm.analytics

import co.telnebex.crm.data.LocalData

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Ties analytics to the signed-in agent. CrmApp initialises the default FirebaseApp, whose
 * application context serves every call here.
 */
object FirebaseAnalyticsManager {

    internal fun analytics(): FirebaseAnalytics =
        FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)

    /**
     * Sets the user id and properties from the stored profile, or clears them when no one is
     * signed in.
     */
    fun identify() {
        val profile = LocalData.getUserProfile()
        analytics().apply {
            setUserId(profile?.id?.toString())
            setUserProperty("full_name", profile?.fullName)
            setUserProperty("email", profile?.email)
            setUserProperty("telephone", profile?.telephone)
            setUserProperty("is_manager", profile?.isManager?.toString())
        }
    }
}
