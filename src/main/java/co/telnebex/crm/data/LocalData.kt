/*
 * Keeps session and app state in Hawk key-value storage, with most getter and setter pairs reading
 * or writing a single KeyConstants key. Login is judged from the stored token or profile.
 * clearUserData resets phone verification, the profile and both tokens together. The OneSignal
 * player id is read from OneSignal on each access rather than stored.
 */
package co.telnebex.crm.data

import co.telnebex.crm.analytics.FirebaseAnalyticsManager
import co.telnebex.crm.constants.APIConstants
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.UserProfile
import com.onesignal.OneSignal
import com.orhanobut.hawk.Hawk

object LocalData {
    var token: String?
        get() = Hawk.get<String?>(KeyConstants.TOKEN)
        set(token) {
            Hawk.put(KeyConstants.TOKEN, token)
        }

    var refreshToken: String?
        get() = Hawk.get<String?>(KeyConstants.REFRESH_TOKEN)
        set(refreshToken) {
            Hawk.put(KeyConstants.REFRESH_TOKEN, refreshToken)
        }

    fun isLoggedIn(): Boolean {
        // True if either a token or a profile is stored, so a profile with no token still counts
        // as logged in.
        return token != null || getUserProfile() != null
    }

    fun setFilterLeads(filter: String) {
        Hawk.put(KeyConstants.FILTER_LEAD, filter)
    }

    /**
     * This month until a period has been chosen.
     */
    fun getFilterLeads(): String {
        return Hawk.get<String>(KeyConstants.FILTER_LEAD, APIConstants.THIS_MONTH)
    }

    fun setAvailableStatus(available: Boolean) {
        Hawk.put(KeyConstants.IS_AVAILABLE, available)
    }

    fun getAvailableStatus(): Boolean {
        // Gives false when the flag was never set.
        return Hawk.get(KeyConstants.IS_AVAILABLE, false)
    }

    fun setUserProfile(userAccount: UserProfile?) {
        // identify() runs before the new profile is written, on every call, including the null
        // passed by clearUserData.
        FirebaseAnalyticsManager.identify()
        Hawk.put(KeyConstants.USER_ACCOUNT, userAccount)
    }

    fun getUserProfile(): UserProfile? {
        return Hawk.get<UserProfile?>(KeyConstants.USER_ACCOUNT)
    }

    fun isPhoneVerified(): Boolean? {
        // Gives false, not null, when never set, despite the nullable return type; isOTPVerified
        // below works the same way.
        return Hawk.get<Boolean?>(KeyConstants.IS_PHONE_VERIFIED, false)
    }

    fun isOTPVerified(): Boolean? {
        return Hawk.get<Boolean?>(KeyConstants.IS_OTP_VERIFIED, false)
    }

    fun setIsPhoneVerified(isVerified: Boolean) {
        Hawk.put(KeyConstants.IS_PHONE_VERIFIED, isVerified)
    }

    fun setIsOTPVerified(isVerified: Boolean) {
        Hawk.put(KeyConstants.IS_OTP_VERIFIED, isVerified)
    }

    /**
     * Leaves the OTP flag, availability, lead filter, last activity, saved lead, language and
     * onboarding flag stored.
     */
    fun clearUserData() {
        setIsPhoneVerified(false)
        setUserProfile(null)
        token = null
        refreshToken = null
    }

    /**
     * The handler writes through the one-slot array because a lambda cannot reassign a local val.
     * The slot starts with the id OneSignal already holds, as the handler may run only later; the
     * result is "" while the device has no id yet.
     */
    val playerId: String get() {
        val playerId = arrayOf<String>(OneSignal.getPermissionSubscriptionState()?.subscriptionStatus?.userId ?: "")
        // A new handler is registered with OneSignal each time playerId is read.
        OneSignal.idsAvailable(object : OneSignal.IdsAvailableHandler {
            override fun idsAvailable(userId: String?, registrationId: String?) {
                if (userId != null) {
                    playerId[0] = userId
                }
            }
        })
        return playerId[0]
    }

    fun saveLastActivity(activityName: String) {
        Hawk.put(KeyConstants.ACTIVITY_NAME, activityName)
    }

    fun getLastActivity(): String? {
        // Null until saveLastActivity has run.
        return Hawk.get<String?>(KeyConstants.ACTIVITY_NAME)
    }

    fun saveLead(lead: Lead) {
        Hawk.put(KeyConstants.LEAD, lead)
    }

    fun getLead(): Lead {
        return Hawk.get<Lead>(KeyConstants.LEAD)
    }

    /**
     * Null until a language code has been stored.
     */
    var defaultLanguage: String?
        get() = Hawk.get<String?>(KeyConstants.LANGUAGE_CODE)
        set(code) {
            Hawk.put<String?>(KeyConstants.LANGUAGE_CODE, code)
        }

    fun isHasShowOnBoarding(): Boolean {
        return Hawk.get(KeyConstants.SHOW_ON_BOARDING, false)
    }

    /**
     * Two overloads share this name: with no argument it reads the flag, defaulting to false; with
     * a Boolean it writes it.
     */
    fun isHasShowOnBoarding(isShow: Boolean) {
        Hawk.put(KeyConstants.SHOW_ON_BOARDING, isShow)
    }
}
