/*
 * Turns the call and SMS entries attached to an action log into readable text and shows them in
 * the layout_log section. Entries whose type is not TYPE_CALL are treated as messages, and call
 * entries are labelled by their CallLog type. initLogs picks the text by action: open and close
 * times for WhatsApp, the formatted list for message or call actions, and nothing otherwise. An
 * empty result hides the section.
 */
package co.telnebex.crm.modules.base

import android.provider.CallLog
import android.provider.Telephony
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import co.telnebex.crm.R
import co.telnebex.crm.constants.Constants
import co.telnebex.crm.data.model.ActionLog
import co.telnebex.crm.data.model.request.LogReq

import java.util.ArrayList

abstract class BaseCallSmsLogActivity : BaseDateTimeActivity() {
    /**
     * Each entry is followed by a dashed separator. A message whose logType is not
     * MESSAGE_TYPE_INBOX is labelled Sent. For example, a call entry with logType 2
     * (OUTGOING_TYPE) and duration 45 gives "Call Type:--- OUTGOING … Call duration :--- 45
     * seconds".
     */
    fun getLogString(callLogs: ArrayList<LogReq>): String {
        val buffer = StringBuffer()
        if (callLogs.isEmpty()) return ""
        for (log in callLogs) {
            if (log.type == null || log.type != Constants.TYPE_CALL) {
                buffer.append("Type:--- " + (if (log.logType == null || log.logType != Telephony.Sms.MESSAGE_TYPE_INBOX) "Sent" else "Inbox") + " \nRead State:--- " + log.messageReadState + " \nMessage:--- " + log.logText + " \nTime:--- " + log.logTime)
                buffer.append("\n----------------------------------\n")
            } else {
                var logType: String? = null
                // logType is parsed from its text form. Types other than incoming, outgoing or
                // missed leave logType null, which prints as "null".
                when (Integer.parseInt(log.logType.toString())) {
                    CallLog.Calls.INCOMING_TYPE -> logType = "INCOMING"
                    CallLog.Calls.OUTGOING_TYPE -> logType = "OUTGOING"
                    CallLog.Calls.MISSED_TYPE -> logType = "MISSED"
                }

                buffer.append("Call Type:--- " + logType + " \nCall Date:--- " + log.logTime + " \nCall duration :--- " + log.callDuration + " seconds")
                buffer.append("\n----------------------------------\n")
            }
        }
        return buffer.toString()
    }

    fun initLogs(log: ActionLog) {
        val logs = if (log.actionId == Constants.ACTION_WHATSAPP) {
            "Start whatsapp at: " +log.openActionTime + " " +
                        "\nEnd whatsapp at: "+log.closeActionTime
        } else if (log.actionId == Constants.ACTION_MESSAGE || log.actionId == Constants.ACTION_CALL) {
            // A null or empty list returns early with the section hidden, before the text check
            // below.
            if (log.logReqList == null) {
                findViewById<LinearLayout>(R.id.layout_log).visibility = View.GONE
                return
            }
            if (log.logReqList!!.isEmpty()) {
                findViewById<LinearLayout>(R.id.layout_log).visibility = View.GONE
                return
            }
            getLogString(log.logReqList!!)
        } else ""
        // Also covers action ids that are neither WhatsApp, message nor call, whose text is "".
        if (logs == "") findViewById<LinearLayout>(R.id.layout_log).visibility = View.GONE
        else {
            findViewById<LinearLayout>(R.id.layout_log).visibility = View.VISIBLE
            findViewById<TextView>(R.id.logs).text = logs
        }
    }
}
