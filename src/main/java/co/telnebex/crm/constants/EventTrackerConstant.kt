/*
 * Holds the display names for tracked lead events; the spaces and capitals are part of each value.
 */
package co.telnebex.crm.constants

object EventTrackerConstant {

    val LOG_LEADS = "Log Leads"

    val INPROGRESS_LEAD = "In Progress Lead"
    val CLOSED_LEAD = "Closed Lead"
    val DROPPED_LEAD = "Dropped Lead"
    val DECLINE_LEAD = "Declined Incoming Lead"
    val ACCEPT_LEAD = "Accepted Incoming Lead"
}
