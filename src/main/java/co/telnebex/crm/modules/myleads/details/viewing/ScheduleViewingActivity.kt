/*
 * Lets the user pick a viewing date and time for one lead and submit them. The lead id arrives as
 * an intent extra set by start. The date and time fields are filled only through picker dialogs
 * and checked by isValidForm when Save is tapped. Their text then goes to
 * ViewingScheduleController, which calls showLoading around the request and closes this screen
 * when the server reports success.
 */
package co.telnebex.crm.modules.myleads.details.viewing

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import co.telnebex.crm.R
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.modules.base.BaseActivity
import kotlinx.android.synthetic.main.activity_schedule_viewing.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ScheduleViewingActivity : BaseActivity() {
    /**
     * Stays null when the intent carries no lead id extra; only setViewingSchedule reads it.
     */
    private var leadId: String? = null

    companion object {
        /**
         * Puts leadId under KeyConstants.LEAD_ID, the same key onCreate reads back.
         */
        fun start(context: Context, leadId: String) {
            val starter = Intent(context, ScheduleViewingActivity::class.java)
            starter.putExtra(KeyConstants.LEAD_ID, leadId)
            context.startActivity(starter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_schedule_viewing)
        initActionBar(toolbar, getString(R.string.schedule_viewing))

        if (intent.getStringExtra(KeyConstants.LEAD_ID) != null) {
            leadId = intent.getStringExtra(KeyConstants.LEAD_ID)
        }

        date.setOnClickListener {
            showDatePickerDialog()
        }

        time.setOnClickListener {
            showTimePickerDialog()
        }

        btn_save.setOnClickListener {
            if (isValidForm()) {
                setViewingSchedule()
            }
        }
    }

    private fun setViewingSchedule() {
        // Sends the field text exactly as the pickers wrote it: the date as yyyy-MM-dd and the
        // time as hour:minute in 24-hour form.
        ViewingScheduleController(this).viewingSchedule(leadId.toString(), date.text.toString(), time.text.toString())
    }

    private fun isValidForm(): Boolean {
        // Both fields are tested before either result is used, so an empty date and an empty time
        // are both flagged on a single tap.
        val hasDate: Boolean = !TextUtils.isEmpty(date.text)
        val hasTime: Boolean = !TextUtils.isEmpty(time.text)

        if (!hasDate) {
            date.error = getString(R.string.error_empty_field)
        }

        if (!hasTime) {
            time.error = getString(R.string.error_empty_field)
        }

        return hasDate && hasTime
    }

    private fun showDatePickerDialog() {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // Create a new instance of DatePickerDialog
        val datePickerDialog = DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
                c.set(selectedYear, selectedMonth, selectedDay)
                // The picker's month is zero-based like Calendar's own, so a picked month index of
                // 0 is formatted as 01; Locale.US keeps the digits ASCII whatever the device
                // locale.
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                date.setText(format.format(c.time))
            },
            year,
            month,
            day
        )

        // Avoid backdated viewing schedule
        datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        datePickerDialog.show()
    }


    private fun showTimePickerDialog() {
        // The picker opens at the current local time, and the final true argument selects 24-hour
        // mode, so hourOfDay runs from 0 to 23.
        val mCalendar = Calendar.getInstance()
        val hour = mCalendar[Calendar.HOUR_OF_DAY]
        val minute = mCalendar[Calendar.MINUTE]
        val timePickerDialog = TimePickerDialog(
            this,
            { view, hourOfDay, minute -> time.setText("$hourOfDay:$minute") },
            hour,
            minute,
            true
        )
        timePickerDialog.show()
    }

    /** Used in [ViewingScheduleController]  */
    fun showLoading(isShow: Boolean) {
        // The overlay and the animation are switched together, so the spinner never runs while its
        // layout is hidden.
        if (isShow) {
            loadingView.start()
            layout_loading.visibility = View.VISIBLE
        } else {
            loadingView.stop()
            layout_loading.visibility = View.GONE

        }
    }
}
