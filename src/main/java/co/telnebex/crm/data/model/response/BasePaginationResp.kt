package co.telnebex.crm.data.model.response

/**
 * One page of a list. count is the number of all matching rows, not of this page;
 * countLeadStatusAgent holds the number of leads per label.
 */
class BasePaginationResp<T> {
    var code: Int? = null
    var status: Boolean? = null
    var message: String? = null
    var data: T? = null
    var count: Int? = null
    var countLeadStatusAgent: List<CountLeadStatusAgent> = emptyList()

    data class CountLeadStatusAgent(
        var id: Int? = null,
        var name: String? = null,
        var total: Int? = null
    )
}
