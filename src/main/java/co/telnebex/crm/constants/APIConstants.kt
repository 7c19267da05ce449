/*
 * Gathers sort codes, lead field keys, date-range and filter literals, and two query templates
 * that embed the placeholder tokens defined here.
 */
package co.telnebex.crm.constants

object APIConstants {
    /**
     * Sort field and sort direction both use the values 1 and 2, so a code only has meaning
     * alongside the pair it belongs to.
     */
    const val SORT_BY_TIME = 1
    const val SORT_BY_NAME = 2
    const val SORT_BY_ASC = 1
    const val SORT_BY_DESC = 2

    /**
     * Each placeholder starts with '&', which sets it apart from the surrounding query text that
     * holds it.
     */
    val OWNER_ID = "&ownerId"
    val LEAD_STATUS = "&leadStatus"
    val CREATED_DATE = "&createdDate"
    val TOTAL_COUNT = "TotalCount"
    val STATUS = "Status"

    val THIS_YEAR = "thisYear"
    val THIS_MONTH = "thisMonth"
    val THIS_WEEK = "thisWeek"
    val THIS_DAY = "thisDay"
    val ALL = "all"
    val NOT_ASSIGNED = "not_assigned"

    val LEAD_ID = "lead_id"
    val LEAD_NAME = "lead_name"
    val LEAD_ADDRESS = "lead_address"
    val LEAD_PRICE = "lead_price"
    val LEAD_TIMESTAMP = "timestamp"

    val LEAD_PROJECT_ID = "projectId"
    val LEAD_PROJECT_NAME = "projectName"

    val RECORDS = "records"

    /**
     * OwnerId and Status are wrapped in single quotes, but the CreatedDate token is not, so
     * whatever replaces it is inserted as is, followed by a trailing space.
     */
    val getCountLeadsQueryByStatus = "SELECT count(id) TotalCount from Lead where OwnerId = '" + OWNER_ID + "' and Status = '" + LEAD_STATUS + "' and CreatedDate = " + CREATED_DATE + " "
    /**
     * Despite its name, this query filters by owner alone and returns only id, name and
     * CreatedDate.
     */
    val getLeadsByStatus = "SELECT id,name,CreatedDate from Lead where ownerid = '" + OWNER_ID + "\'"
}
