package co.telnebex.crm.analytics

import android.os.Bundle

import co.telnebex.crm.constants.EventTrackerConstant
import co.telnebex.crm.data.model.Lead

/**
 * Logs lead events to Firebase Analytics. Event and parameter names may only hold letters, digits
 * and underscores there, so other characters (the spaces of EventTrackerConstant) become "_".
 */
object FirebaseAnalyticsTracker {

    fun trackLeads(event: String, lead: Lead, properties: Map<String, Any?>) {
        val params = leadParams(lead)
        properties.forEach { (key, value) -> params.putString(name(key), value?.toString()) }
        FirebaseAnalyticsManager.analytics().logEvent(name(event), params)
    }

    fun trackCreateNewLog(lead: Lead, actionString: String, dateTime: String, notes: String) {
        val params = leadParams(lead).apply {
            putString("action", actionString)
            putString("date_time", dateTime)
            putString("notes", notes)
        }
        FirebaseAnalyticsManager.analytics().logEvent(name(EventTrackerConstant.LOG_LEADS), params)
    }

    private fun leadParams(lead: Lead) = Bundle().apply {
        putString("lead_id", lead.id)
        putString("lead_name", lead.name)
        putString("project_id", lead.projectId)
        putString("project_name", lead.projectName)
    }

    private fun name(text: String) = text.replace(Regex("[^A-Za-z0-9_]"), "_")
}
