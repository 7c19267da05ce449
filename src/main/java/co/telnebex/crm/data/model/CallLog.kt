/*
 * One call record: number, type, date, time of day, duration and direction, with a numeric
 * direction code.
 */
package co.telnebex.crm.data.model

class CallLog {
    var phNumber: String? = null
    var callType: String? = null
    var callDate: String? = null
    var callDayTime: String? = null
    var callDuration: String? = null
    var dir: String? = null
    var dirCode: Int? = null
}
