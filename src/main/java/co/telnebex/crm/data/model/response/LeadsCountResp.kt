/*
 * Holds the server's lead count; leadCount stays null when the reply omits it.
 */
package co.telnebex.crm.data.model.response

class LeadsCountResp {
    var leadCount: Int? = null
}
