/*
 * Serializable holder of one log entry's type, times, text, call duration and read state; all
 * fields start null.
 */
package co.telnebex.crm.data.model.request

import java.io.Serializable

class LogReq : Serializable {
    var type: Int? = null
    var logType: Int? = null
    var logTime: String? = null
    var logText: String? = null
    var callDuration: String? = null
    var messageReadState: String? = null
    var createdTime: String? = null
}
