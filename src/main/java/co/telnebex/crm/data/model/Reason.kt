/*
 * Holds a reason's id and action name, both null until mapped.
 */
package co.telnebex.crm.data.model

class Reason {
    val actionName: String? = null
    val id: Int? = null

}
