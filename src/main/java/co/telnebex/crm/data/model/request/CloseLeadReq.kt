/*
 * Mutable holder for closing a lead; every field starts null, including the four lists of strings.
 */
package co.telnebex.crm.data.model.request

class CloseLeadReq {
    var date: String? = null
    var amount: Long? = null
    var leadId: String? = null
    var projectId: Int? = null
    var receipts: ArrayList<String>? = null
    var agreements: ArrayList<String>? = null
    var idCards: ArrayList<String>? = null
    var taxCards: ArrayList<String>? = null
}
