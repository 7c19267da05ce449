/*
 * Holds string keys shared across the app; most are lowercase and hyphenated, but some use
 * underscores or camel case, so each must be matched exactly.
 */
package co.telnebex.crm.constants

object KeyConstants {
    val SHOW_ON_BOARDING = "is-show-on-boarding"
    val LEAD_RESET_TIMER = "is-reset_timer"
    val FROM_LEAD_PROFILE = "from-lead-profile"
    val LOG_ID = "log-id"
    val ACTION_LOG = "action-log"
    val ACTION_ID = "action-id"
    val ACTIVITY_NAME = "activity-name"
    val START_FOREGROUND_SERVICE = "start-foreground-service"
    val STOP_FOREGROUND_SERVICE = "stop-foreground-service"
    val TOKEN = "token"
    val REFRESH_TOKEN = "refresh-token"
    val USER_ACCOUNT = "user-account"
    val INCOMING_LEAD = "incoming-lead"
    /** Signature-level permission, declared in the manifest, that guards the INCOMING_LEAD broadcast. */
    val INCOMING_LEAD_PERMISSION = "co.telnebex.crm.permission.INCOMING_LEAD"
    val IS_AVAILABLE = "is-available"
    val IS_PHONE_VERIFIED = "is-phone-verified"
    val IS_OTP_VERIFIED = "is-otp-verified"
    val LEAD_TYPE = "lead-type"
    val LEAD_TYPE_CREATE = "create-lead"
    val LEAD_TYPE_UPDATE = "update-lead"
    val FILTER_LEAD = "filter-lead"
    val LEAD = "lead"
    val LEAD_STATUS = "lead-status"
    /**
     * Same text as APIConstants.LEAD_ID, whereas LEAD_STATUS above has different text from
     * APIConstants.LEAD_STATUS.
     */
    val LEAD_ID = "lead_id"
    val LEADS_ID = "leads_id"
    val LEAD_BUNDLE = "lead-bundle"
    val LEADS = "leads"
    val IS_DONE = "isDone"
    val LANGUAGE_CODE = "language"

    /**
     * Same text as LEADS, and LEADS_ID_QUERY has the same text as LEADS_ID, even though each is
     * declared under a separate name.
     */
    val LEADS_HOST = "leads"
    val LEADS_ID_QUERY = "leads_id"


    //to get agent info
    val AGENT = "agent"
}
