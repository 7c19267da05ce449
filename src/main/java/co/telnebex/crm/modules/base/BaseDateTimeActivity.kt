/*
 * Date and time pickers that write their choice into a given TextView. The date is formatted as
 * yyyy-MM-dd in the US locale. The minimum date is one second before now, so earlier days cannot
 * be picked while today can. The time picker uses 24-hour mode and a Holo light theme on a
 * transparent window, and it writes HH:mm with the seconds always 00. clearDateTimeForm puts the
 * placeholder strings back.
 */
package co.telnebex.crm.modules.base

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.TextView
import android.widget.TimePicker

import co.telnebex.crm.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

abstract class BaseDateTimeActivity : BaseActivity() {
    /**
     * The picker opens on today. Its month is zero-based like Calendar.MONTH, so picker month 2
     * with day 5 formats as "-03-05".
     */
    protected fun showDatePickerDialog(date: TextView) {
        val calendar = Calendar.getInstance()
        val day = calendar.get(Calendar.DATE)
        val month = calendar.get(Calendar.MONTH)
        val year = calendar.get(Calendar.YEAR)

        val datePickerDialog =
            DatePickerDialog(this, { _, year, month, dayOfMonth ->
                run {
                    calendar.set(Calendar.YEAR, year)
                    calendar.set(Calendar.MONTH, month)
                    calendar.set(Calendar.DATE, dayOfMonth)
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    date.text = simpleDateFormat.format(calendar.time)
                }
            }, year, month, day)
        datePickerDialog.datePicker.setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show()
    }

    var isReminderChecked = false

    /**
     * Hour 9 and minute 5 are written as "09:05:00". The Calendar keeps today's date, and only the
     * time is shown.
     */
    protected fun showTimePickerDialog(time: TextView) {
        val currentTime = Calendar.getInstance()
        val startHour = currentTime.get(Calendar.HOUR_OF_DAY)
        val startMinute = currentTime.get(Calendar.MINUTE)

        val mTimePicker: TimePickerDialog
        mTimePicker = TimePickerDialog(this,
            android.R.style.Theme_Holo_Light_Dialog,
            { timePicker: TimePicker, selectedHour: Int, selectedMinute: Int ->

                currentTime.set(Calendar.HOUR_OF_DAY, selectedHour);
                currentTime.set(Calendar.MINUTE, selectedMinute);
                val formatter = SimpleDateFormat("HH:mm:00");
                time.text = formatter.format(currentTime.time)
            },
            startHour,
            startMinute,
            true
        ) // 24 hour time

        mTimePicker.window!!.setBackgroundDrawableResource(android.R.color.transparent);
        mTimePicker.show()
    }

    protected fun clearDateTimeForm(date: TextView, time: TextView) {
        date.text = getString(R.string.date)
        time.text = getString(R.string.time)
    }
}
