/*
 * A group's id and name, both null by default.
 */
package co.telnebex.crm.data.model

class Group {
    val groupId: Int? = null
    val groupName: String? = null
}
