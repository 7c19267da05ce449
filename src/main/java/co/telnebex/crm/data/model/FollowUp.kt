/*
 * A follow-up on a lead: the id starts at -1, the status starts as in progress, and the date and
 * time are kept as strings.
 */
package co.telnebex.crm.data.model

import co.telnebex.crm.constants.Constants
import java.io.Serializable

class FollowUp : Serializable {
    var actionId: Int? = null
    var id: Long? = -1
    var followUpStatus: Int? = Constants.FOLLOW_UP_INPROGRESS
    var actionDate: String? = null
    var actionTime: String? = null
    var lead: Lead? = null
}
