/*
 * Holds the lead-list query settings: keyword, sort order and field, page, page size and filter.
 */
package co.telnebex.crm.data

import co.telnebex.crm.constants.APIConstants

data class LeadFilter(
    var keyword: String = "",
    var sortCondition: Int = APIConstants.SORT_BY_DESC,
    var sortBy: Int = APIConstants.SORT_BY_TIME,
    var page: Int = 0,
    var pageLimit: Int = 10,
    var filterBy: String = APIConstants.ALL
) {
    companion object {
        /**
         * A single shared, mutable instance; any caller can change its fields or replace it
         * outright.
         */
        var leadFilter: LeadFilter = LeadFilter()
    }
}
