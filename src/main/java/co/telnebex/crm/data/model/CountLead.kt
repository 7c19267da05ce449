/*
 * Lead counts per stage, each starting at 0.
 */
package co.telnebex.crm.data.model

import java.io.Serializable

class CountLead : Serializable {
    val assign: Int? = 0
    val inProgress: Int? = 0
    val won: Int? = 0
    val drop: Int? = 0
}
