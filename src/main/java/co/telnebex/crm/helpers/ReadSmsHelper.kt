/*
 * Finds the newest SMS whose address matches a phone number once leading prefixes are stripped,
 * and returns it in a list of at most one. The SMS content provider is scanned newest first, each
 * address is normalized with removeStartPhoneNumber and compared with the normalized target.
 * Errors, including a missing read permission or column, are printed and give back whatever was
 * collected, and the cursor is closed in every case.
 */
package co.telnebex.crm.helpers

import android.app.Activity
import android.database.Cursor
import android.net.Uri
import co.telnebex.crm.data.model.SmsLog
import co.telnebex.crm.utils.DateUtils

class ReadSmsHelper {
    companion object{
        fun getSmsLogsByPhone(activity: Activity, phoneNumber: String): ArrayList<SmsLog>{
            val smsLogs = ArrayList<SmsLog>()
            val uri = Uri.parse("content://sms/")

            // Normalized once outside the try, so an empty phoneNumber throws to the caller
            // instead of being caught.
            var trimmedNumber = removeStartPhoneNumber(phoneNumber)

            var cursor: Cursor? = null
            try{
                cursor = activity.contentResolver.query(uri, null, null, null, "date desc")
                val cursorCount = cursor!!.count
                if (cursor!!.moveToFirst() && cursorCount > 0){
                    // The counter bounds the do-while to cursorCount rows, since the result of
                    // moveToNext is never checked.
                    var i = 0
                    do{
                        i++
                        val smsData = SmsLog()
                        smsData.address = cursor.getString(cursor.getColumnIndexOrThrow("address"))

                        val num = cursor.getString(cursor.getColumnIndexOrThrow("address"))

                        // Values are not used; a missing column aborts the read, so only columns
                        // of Android's SMS store are read here
                        cursor.getString(cursor.getColumnIndexOrThrow("person"))
                        cursor.getString(cursor.getColumnIndexOrThrow("creator"))

                        // A draft has no address, so it never matches.
                        if (!num.isNullOrEmpty() && removeStartPhoneNumber(num) == trimmedNumber){
                            smsData.id = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
                            smsData.msg = cursor.getString(cursor.getColumnIndexOrThrow("body"))
                            // getColumnIndex returns -1 for a missing column instead of throwing
                            // like getColumnIndexOrThrow.
                            smsData.readState = cursor.getString(cursor.getColumnIndex("read"))
                            smsData.type = cursor.getInt(cursor.getColumnIndex("type"))
                            val smsDate = cursor.getString(cursor.getColumnIndexOrThrow("date"))
                            smsData.time = DateUtils.convertLongToTime(smsDate.toLong()).toString()
                            val typeText = cursor.getString(cursor.getColumnIndexOrThrow("type"))
                            // Type 1 is the inbox type in Android's SMS store; every other type,
                            // including drafts and outbox, is labeled sent.
                            if (typeText.contains("1")){
                                smsData.folderName = "inbox"
                            } else {
                                smsData.folderName = "sent"
                            }

                            smsLogs.add(smsData)
                            cursor.moveToNext()
                            break
                        }
                        cursor.moveToNext()

                    } while (i < cursorCount)
                }

            } catch (e: Exception){
                e.printStackTrace()
            } finally {
                cursor?.close()
            }

            return smsLogs
        }

        /**
         * Drops a leading 0, or the first three characters when the number starts with a plus, so
         * 08123 and +628123 both become 8123; other numbers are returned unchanged and an empty
         * string throws.
         */
        fun removeStartPhoneNumber(phoneNumber: String): String{
            var newPhoneNumber = StringBuilder(phoneNumber)
            when(phoneNumber.get(0)){
                '0' -> {
                    newPhoneNumber.deleteCharAt(0)
                }
                '+' -> {
                    newPhoneNumber.delete(0, 3)
                }
            }

            return newPhoneNumber.toString()
        }

        /**
         * Removes the first character unconditionally; an empty string throws.
         */
        fun removeFirstIndexPhoneNumber(phoneNumber: String): String{
            val newPhoneNumber = StringBuilder(phoneNumber)

            newPhoneNumber.deleteCharAt(0)

            return newPhoneNumber.toString()
        }
    }
}
