/*
 * Holds one lead record as a mutable, serializable value that Gson can fill from JSON and that can
 * be passed around whole through Java serialization. Each field has a default, so an empty lead
 * can be built and filled in later, and the nested status types are also serializable.
 */
package co.telnebex.crm.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Because every constructor parameter has a default, Kotlin also emits a no-argument constructor.
 */
data class Lead(
    var id: String = "",
    var name: String = "",
    var address: String = "",
    var priceTag: String = "",
    var createdDate: String? = null,
    var nextAction: String? = null,
    var createdTime: String? = null,
    var updatedTime: String? = null,
    var timestamp: String = "",
    var status: LeadStatus? = null,
    var leadStatus: LeadStatus? = null,
    var telephone: String? = null,
    var email: String? = null,
    var listingDetail: String? = null,
    var purpose: String? = null,
    var purposeOtherValue: String? = null,
    var timeline: String? = null,
    var budget: String? = null,
    var notes: String? = null,
    var leadSource: String? = null,
    var followUpDate: String? = null,
    var followUpTime: String? = null,
    var viewingDate: String? = null,
    var viewingTime: String? = null,
    var openActionTime: String? = null,
    var closeActionTime: String? = null,
    var actionLogTime: String? = null,
    var projectId: String? = null,
    var projectName: String? = null,
    var siteVisitTime: String? = null,
    var statusId: String? = null,
    @SerializedName("leadStatusAgent") var leadStatusAgent: LeadStatusAgent? = null
): Serializable {
    /**
     * These are compile-time Int codes, so the compiler copies their values into each place that
     * uses them.
     */
    companion object {
        const val LEAD_STATUS_IN_PROGRESS = 0
        const val LEAD_STATUS_CLOSED = 1
        const val LEAD_STATUS_WON = 1
        const val LEAD_STATUS_DROPPED = 2
        const val LEAD_STATUS_VIEWING = 3
    }

    /**
     * Both fields are nullable, so a status object with missing keys still deserializes.
     */
    data class LeadStatus(
        var statusId: Int? = null,
        var statusLabel: String? = null
    ): Serializable

    /**
     * The SerializedName annotations fix the JSON keys, so renaming these properties leaves the
     * wire format unchanged.
     */
    data class LeadStatusAgent (
        @SerializedName("id") var id: Int? = null,
        @SerializedName("name") var name: String? = null,
        @SerializedName("color") var color: String? = null
    ) : Serializable
}
