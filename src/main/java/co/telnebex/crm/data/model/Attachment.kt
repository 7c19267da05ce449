package co.telnebex.crm.data.model

/**
 * Read-only null defaults, so only reflection-based deserialization can fill these.
 */
class Attachment {
    val id: Int? = null
    val imageUrl: String? = null
}
