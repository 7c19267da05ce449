package co.telnebex.crm.data.model.response

/**
 * The envelope of every server reply. A handled request carries code SUCCEED; status tells
 * whether the action succeeded and message explains it.
 */
open class BaseResponse<T> {
    var code: Int? = null
    var status: Boolean? = null
    var message: String? = null
    var data: T? = null

    companion object {
        const val SUCCEED = 200
    }
}
