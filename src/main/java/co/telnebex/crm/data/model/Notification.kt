/*
 * Holds one notification record; every field is a val set to null, so only reflective mapping can
 * fill them.
 */
package co.telnebex.crm.data.model

class Notification {

    val createdTime: String? = null
    val deepLink: String? = null
    val deliveredTime: String? = null
    val header: String? = null
    val id: Int? = null
    val message: String? = null
    val readTime: String? = null
    val userId: Int? = null
}
