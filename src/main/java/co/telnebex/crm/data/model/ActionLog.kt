/*
 * A serializable record of one action taken on a lead, filled from JSON by Gson, plus a companion
 * list of the five action types. The secondary constructor sets only actionId and actionString,
 * and getActionLogs builds its entries that way.
 */
package co.telnebex.crm.data.model

import co.telnebex.crm.constants.Constants
import co.telnebex.crm.data.model.request.LogReq
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ActionLog() : Serializable {
    var isDone: Int? = null
    var date: String? = null
    var time: String? = null
    var log: String? = null
    var closeActionTime: String? = null
    var leadStatusAgent: Int? = null
    var notes: String? = null

    @SerializedName("logData")
    var logReqList: ArrayList<LogReq>? = null

    @SerializedName("attachment")
    var attachmentsEncoded: ArrayList<String>? = null
    /**
     * Declared as a val with a null initializer, so it holds a value only if deserialization
     * writes the field; the JSON attachment strings go to attachmentsEncoded instead.
     */
    val attachments: List<Attachment>? = null
    constructor(id: Int, string: String) : this() {
        actionId = id
        actionString = string
    }

    var actionDate: String? = null
    var actionTime: String? = null
    var openActionTime: String? = null
    var createdTime: String? = null
    var followUpStatus: Int? = null
    var actionLogId: String? = null
    var leadId: String? = null
    var id: String? = null
    var actionId: Int? = null
    var actionString: String? = null

    /**
     * True only when isDone is exactly 1; null, 0 or any other value gives false.
     */
    val isDoneFlag: Boolean
        get() = isDone != null && isDone == 1

    companion object {
        /**
         * Builds a new list on each call in the order note, WhatsApp, call, message, follow-up,
         * with fixed English labels.
         */
        fun getActionLogs(): ArrayList<ActionLog> {
            val list = arrayListOf<ActionLog>()
            list.add(ActionLog(Constants.ACTION_NOTE, "Note"))
            list.add(ActionLog(Constants.ACTION_WHATSAPP, "Whatsapp"))
            list.add(ActionLog(Constants.ACTION_CALL, "Call"))
            list.add(ActionLog(Constants.ACTION_MESSAGE, "Message"))
            list.add(ActionLog(Constants.ACTION_FOLLOW_UP, "Follow Up"))
            return list
        }
    }

}
