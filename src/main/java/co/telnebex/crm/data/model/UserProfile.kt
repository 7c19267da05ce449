/*
 * Holds a user's contact details, manager flag and availability status; id defaults to -1.
 */
package co.telnebex.crm.data.model

import java.io.Serializable

open class UserProfile: Serializable{
    val availabilityStatus: Int? = null
    val email: String? = null
    val fullName: String? = null
    val telephone: String? = null
    val id: Long? = -1
    val isManager: Boolean? = false

    /**
     * Values for availabilityStatus.
     */
    companion object{
        val STATUS_UNAVAILABLE = 0
        val STATUS_AVAILABLE = 1
    }
}
