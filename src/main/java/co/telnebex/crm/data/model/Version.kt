/*
 * Holds version name, value and title, all null until mapped.
 */
package co.telnebex.crm.data.model

class Version {

    val name: String? = null
    val value: String? = null
    val title: String? = null
}
