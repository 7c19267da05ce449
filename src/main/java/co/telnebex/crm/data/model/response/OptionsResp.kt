package co.telnebex.crm.data.model.response

import co.telnebex.crm.data.model.Option

/**
 * The options of a form field; the server sends them without the BaseResponse envelope.
 */
class OptionsResp {
    var status: Boolean? = null
    var message: String? = null
    var data: ArrayList<Option>? = null
}
