/*
 * Converts between date strings, Date objects and epoch milliseconds with SimpleDateFormat, and
 * builds relative "time ago" labels. Each method creates its own formatter, so calls share no
 * state. Failures are caught and turned into an empty string, null or false rather than thrown.
 * Patterns built without a Locale use the device default locale, and all formatters except the UTC
 * readers use the device time zone.
 */
package co.telnebex.crm.utils

import android.content.Context

import co.telnebex.crm.R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    /**
     * Each constant builds on the previous one, so a day is 24 * 60 * 60 * 1000 = 86,400,000 ms,
     * which still fits in Int.
     */
    private const val SECOND_MILLIS = 1000
    private const val MINUTE_MILLIS = 60 * SECOND_MILLIS
    private const val HOUR_MILLIS = 60 * MINUTE_MILLIS
    private const val DAY_MILLIS = 24 * HOUR_MILLIS

    val FORMAT_yyyyMMdd = "yyyy-MM-dd"
    val FORMAT_MMMMyyyy = "MMMM, yyyy"
    val FORMAT_ddMMMMyyyyyHHmm = "dd MMMM yyyy HH:mm"
    val FORMAT_ddMMMMyyyyy = "dd MMMM yyyy"

    /**
     * Locale.US keeps month names English, so the expiry checks can parse this output back with
     * the same pattern.
     */
    fun formatDateNow(format: String):String{
        val dateFormat = SimpleDateFormat(format, Locale.US)
        return dateFormat.format(Date())
    }

    /**
     * Reads yyyy-MM-dd and rewrites it as day, full month and year, so 2021-03-05 gives 05 March
     * 2021 in an English locale; a parse failure returns an empty string.
     */
    fun getFormattedDate(dateString: String): String {
        var newDate: String = ""
        val originalFormat = SimpleDateFormat("yyyy-MM-dd")
        val targetFormat = SimpleDateFormat("dd MMMM yyyy")
        try {
            val date: Date = originalFormat.parse(dateString)
            newDate = targetFormat.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return newDate
    }

    /**
     * Uses the same parse but keeps only the year, so 2021-03-05 gives 2021; it is empty on
     * failure.
     */
    fun getFormattedYear(dateString: String): String {
        var newDate: String = ""
        val originalFormat = SimpleDateFormat("yyyy-MM-dd")
        val targetFormat = SimpleDateFormat("yyyy")
        try {
            val date: Date = originalFormat.parse(dateString)
            newDate = targetFormat.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return newDate
    }

    /**
     * Sorts the gap between now and time into buckets; 75 minutes falls between 50 and 90 and
     * gives the hour-ago text, 30 hours gives yesterday, and 100 hours gives 100 / 24 = 4 days. A
     * future time makes diff negative, which lands in the just-now case.
     */
    fun getTimeAgo(context: Context, time: Long): String {
        val diff = System.currentTimeMillis() - time
        if (diff < MINUTE_MILLIS) {
            return context.getString(R.string.just_now)
        } else if (diff < 2 * MINUTE_MILLIS) {
            return context.getString(R.string.a_minute_ago)
        } else if (diff < 50 * MINUTE_MILLIS) {
            // Integer division truncates, so a gap of 49.9 minutes shows as 49.
            return (diff / MINUTE_MILLIS).toString() + " " + context.getString(R.string.minutes_ago)
        } else if (diff < 90 * MINUTE_MILLIS) {
            return context.getString(R.string.an_hour_ago)
        } else if (diff < 24 * HOUR_MILLIS) {
            return (diff / HOUR_MILLIS).toString() + " " + context.getString(R.string.hours_ago)
        } else if (diff < 48 * HOUR_MILLIS) {
            return context.getString(R.string.yesterday)
        } else {
            return (diff / DAY_MILLIS).toString() + " " + context.getString(R.string.days_ago)
        }
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" as UTC. Returns null for a null string or on a ParseException.
     */
    fun getLongTime(dateString: String?): Long? {
        var longTime: Long? = null
        try {
            val date: Date = getLocalDate(dateString ?: return null)
            longTime = date.getTime()
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return longTime
    }

    /**
     * The pattern must be non-null and valid, because the formatter is built outside the
     * ParseException catch.
     */
    fun getLongTime(dateString: String?, pattern: String?): Long? {
        var longTime: Long? = null
        try {
            val date: Date = getLocalDate(dateString ?: return null, pattern)
            longTime = date.getTime()
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return longTime
    }

    /**
     * With the zone fixed to UTC, the result does not depend on the device zone; 2021-01-01
     * 00:00:00 gives 1609459200000.
     */
    private fun getLocalDate(dateString: String?): Date {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return simpleDateFormat.parse(dateString)
    }

    private fun getLocalDate(dateString: String?, pattern: String?): Date {
        val simpleDateFormat = SimpleDateFormat(pattern)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return simpleDateFormat.parse(dateString)
    }

    /**
     * Formats in the device zone, while getLongTime reads the same pattern as UTC, so the two
     * agree only on a device set to UTC.
     */
    fun getCurrentTimeStamp(): String? {
        var currentTimeStamp: String? = null
        try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val currentDate = Date()
            currentTimeStamp = dateFormat.format(currentDate)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return currentTimeStamp
    }

    /**
     * Works like getFormattedDate but with the short month name, so 2021-03-05 gives 05 Mar 2021.
     */
    fun getShortDate(dateString: String): String {
        var newDate: String = ""
        val originalFormat = SimpleDateFormat("yyyy-MM-dd")
        val targetFormat = SimpleDateFormat("dd MMM yyyy")
        try {
            val date: Date = originalFormat.parse(dateString)
            newDate = targetFormat.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return newDate
    }

    /**
     * A null dateString or a parse failure yields an empty string, but an invalid pattern fails in
     * the constructor, outside the catch.
     */
    fun formatDate(dateString: String?, oldFormat: String, newFormat: String): String {
        var newDate: String = ""
        val originalFormat = SimpleDateFormat(oldFormat)
        val targetFormat = SimpleDateFormat(newFormat)
        try {
            val date: Date = originalFormat.parse(dateString)
            newDate = targetFormat.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return newDate
    }

    /**
     * Now is formatted and parsed again at minute precision, so a time within the current minute
     * is not expired, while any earlier minute is; unparsable input also counts as not expired.
     */
    fun isExpired(datetime: String): Boolean {
        val dateFormat = SimpleDateFormat(FORMAT_ddMMMMyyyyyHHmm, Locale.US)
        return try {
            val convertedDate: Date = dateFormat.parse(datetime)
            val currentDate: Date = dateFormat.parse(formatDateNow(FORMAT_ddMMMMyyyyyHHmm))
            convertedDate.before(currentDate)
        } catch (e: ParseException) {
            false
        }
    }

    /**
     * Applies the same check at day precision, so today's date is not expired and yesterday's is.
     */
    fun isExpiredDate(date: String): Boolean {
        val dateFormat = SimpleDateFormat(FORMAT_ddMMMMyyyyy, Locale.US)
        return try {
            val convertedDate: Date = dateFormat.parse(date)
            val currentDate: Date = dateFormat.parse(formatDateNow(FORMAT_ddMMMMyyyyy))
            convertedDate.before(currentDate)
        } catch (e: ParseException) {
            false
        }
    }

    /**
     * Formats epoch milliseconds in the device time zone.
     */
    fun convertLongToTime(time: Long): String {
        val date = Date(time)
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return format.format(date)
    }
}
