/*
 * Finds the most recent call-log entry whose number contains a given phone number and returns it
 * in a list of at most one. The whole call log is queried newest first; non-matching rows are
 * skipped, and the first match becomes a CallLog with direction text and formatted time before the
 * loop stops. Any exception, such as missing call-log permission, is printed and yields the list
 * built so far, normally empty; the cursor is closed in every case.
 */
package co.telnebex.crm.helpers

import android.content.Context
import android.database.Cursor
import android.provider.CallLog.Calls
import co.telnebex.crm.data.model.CallLog
import co.telnebex.crm.utils.DateUtils
import java.util.Date

class ReadCallLogsHelper {
    companion object{
        fun getCallLogsByNumber(context: Context, phoneNumber: String): ArrayList<CallLog>{
            val callLogs = ArrayList<CallLog>()

            var managedCursor: Cursor? = null
            try {
                // The !! turns a null cursor into an exception caught below, so the result is an
                // empty list.
                managedCursor = context.contentResolver.query(Calls.CONTENT_URI, null, null,
                    null, Calls.DATE + " DESC")!!

                val recordCount = if (managedCursor.count > 100) 100 else managedCursor.count

                val number: Int = managedCursor.getColumnIndex(Calls.NUMBER)
                val type: Int = managedCursor.getColumnIndex(Calls.TYPE)
                val date: Int = managedCursor.getColumnIndex(Calls.DATE)
                val duration: Int = managedCursor.getColumnIndex(Calls.DURATION)

                while (managedCursor.moveToNext()) {
                    if (recordCount <= 0)
                        break

                    val phNumber: String = managedCursor.getString(number)
                    // Substring match: searching 8123 also matches +628123, so country-code forms
                    // of the same number are found.
                    if (!phNumber.contains(phoneNumber)) continue
                    val callType: String = managedCursor.getString(type)
                    val callDate: String = managedCursor.getString(date)
                    val callDayTime = Date(callDate.toLong())
                    val callDuration: String = managedCursor.getString(duration)
                    var dir: String? = null
                    val dirCode: Int = callType.toInt()
                    // Other type codes, such as voicemail or rejected, leave dir null while
                    // dirCode keeps the raw value.
                    when (dirCode) {
                        Calls.OUTGOING_TYPE -> dir = "OUTGOING"
                        Calls.INCOMING_TYPE -> dir = "INCOMING"
                        Calls.MISSED_TYPE -> dir = "MISSED"
                    }

                    val rec = CallLog()
                    rec.phNumber = phNumber
                    rec.callDate = callDate
                    rec.callType = callType
                    rec.callDayTime = DateUtils.convertLongToTime(callDate.toLong())
                    rec.dir = dir
                    rec.callDuration = callDuration
                    rec.dirCode = dirCode
                    callLogs.add(rec)
                    // Only the latest matching call is returned
                    break
                }


            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                managedCursor?.close()
            }
            return callLogs
        }
    }
}
