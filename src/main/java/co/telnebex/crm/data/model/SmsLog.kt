package co.telnebex.crm.data.model

/**
 * One message read from the device's SMS store. type is the store's message type (1 inbox).
 */
class SmsLog {
    var id: String? = null
    var address: String? = null
    var msg: String? = null
    var readState: String? = null
    var type: Int? = null
    var time: String? = null
    var folderName: String? = null
}
