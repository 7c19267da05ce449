/*
 * Wraps a single nullable integer value, which stays null until it is mapped.
 */
package co.telnebex.crm.data.model

class Timer {

    val value: Int? = null
}
