/*
 * Holds integer codes for availability, contact type, screen states, lead actions, follow-up
 * states and two RC values; the groups reuse the same numbers, so the group is needed to read a
 * code.
 */
package co.telnebex.crm.constants

object Constants {
    val STATUS_UNAVAILABLE = 0
    val STATUS_AVAILABLE = 1

    val TYPE_CALL = 1
    val TYPE_MESSAGE = 2

    val FOLLOW_UP_LEAD = 2
    val CONNECTION = 3
    val NOT_LOGGED_IN = 4
    val NO_DATA = 5

    /**
     * Action codes are unique, but they do not run in order: 12 follows 11 by value, while 18, 40,
     * 99 and 100 stand apart.
     */
    val ACTION_NOTE = 1
    val ACTION_WHATSAPP = 2
    val ACTION_CALL = 3
    val ACTION_MESSAGE = 4
    val ACTION_VIEWING = 5
    val ACTION_FOLLOW_UP = 6
    val ACTION_INPROGRESS = 7
    val ACTION_CLOSE = 8
    val ACTION_DROP = 9
    val ACTION_DISTRIBUTE = 10
    val ACTION_FOLLOW_UP_DONE = 11
    val ACTION_SITE_VISIT = 18
    val ACTION_FINISH_VIEWING = 40
    val ACTION_REJECT = 12
    val ACTION_TRANSFER_OWNER = 99
    val ACTION_CREATED_LEAD = 100

    val FOLLOW_UP_INPROGRESS = 1
    val FOLLOW_UP_DONE = 2
    val FOLLOW_UP_UPDATED = 3

    val RC_PHONE = 102
    val RC_SMS = 103

}
