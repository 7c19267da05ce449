package co.telnebex.crm.data.model.response

/**
 * The agent's availability as the server holds it: 1 available, 0 not.
 */
class UserStatusResp {
    var availableStatus: Int? = null
}
