/*
 * An attachment's id and image URL, both null by default.
 */
package co.telnebex.crm.data.model

import java.io.Serializable

class Attachment : Serializable {
    val id: Int? = null
    val imageUrl: String? = null
}
