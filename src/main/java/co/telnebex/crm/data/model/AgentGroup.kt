/*
 * Links a group, a project and an agent with a probability and lead counts.
 */
package co.telnebex.crm.data.model

class AgentGroup {
    val userGroupId: String? = null
    val group: Group? = null
    val project: Project? = null
    val agent: Agent? = null
    var probability: Int? = null
    val countLead: CountLead? = null
}
