package co.telnebex.crm.data.model

import java.io.Serializable

class FollowUp : Serializable {
    var actionId: Int? = null
    /**
     * id starts at -1 and followUpStatus at 1 until they are overwritten.
     */
    var id: Long? = -1
    var followUpStatus: Int? = 1
    var actionDate: String? = null
    var actionTime: String? = null
    var lead: Lead? = null
}
