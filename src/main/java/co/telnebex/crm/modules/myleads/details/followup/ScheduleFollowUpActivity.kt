/*
 * Lets the user pick a date and time for a lead's follow-up and submits them. The lead id arrives
 * as an intent extra set by start. The pickers write formatted text into the date and time fields.
 * Save validates those fields and then hands them, with the id, to a new FollowUpController. The
 * controller drives showLoading and finishes this activity when the server reports success.
 */
package co.telnebex.crm.modules.myleads.details.followup

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.DatePicker

import co.telnebex.crm.R
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.modules.base.BaseActivity

import kotlinx.android.synthetic.main.activity_schedule_follow_up.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ScheduleFollowUpActivity : BaseActivity() {
    private var leadId: String ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule_follow_up)

        initActionBar(toolbar, getString(R.string.schedule_follow_up))

        // leadId is assigned only when the extra is present, so without it leadId stays null.
        if (intent.getStringExtra(KeyConstants.LEAD_ID)!=null){
            leadId = intent.getStringExtra(KeyConstants.LEAD_ID)
        }

        date.setOnClickListener {
            showDatePickerDialog()
        }

        time.setOnClickListener {
            showTimePickerDialog()
        }

        btn_save.setOnClickListener {
            if(isValidForm()){
                setFollowUpSchedule()
            }
        }
    }

    private fun setFollowUpSchedule() {
        val controller = FollowUpController(this)
        // The field text is sent exactly as the pickers wrote it. A null leadId becomes the string
        // "null" through toString.
        controller.followUpSchedule(leadId.toString(), date.text.toString(), time.text.toString())
    }

    private fun isValidForm(): Boolean {
        // Both fields are checked on their own rather than stopping at the first failure, so an
        // empty date and an empty time each get an error at the same time.
        var isValidDate = true
        var isValidTime = true
        if(TextUtils.isEmpty(date.text)) isValidDate = false
        if(TextUtils.isEmpty(time.text)) isValidTime = false

        if (!isValidDate) date.error = getString(R.string.error_empty_field)
        if (!isValidTime) time.error = getString(R.string.error_empty_field)
        return isValidDate && isValidTime
    }

    private fun showDatePickerDialog() {
        val mCalendar = Calendar.getInstance()
        val mYear = mCalendar.get(Calendar.YEAR)
        val mMonth = mCalendar.get(Calendar.MONTH)
        val mDay = mCalendar.get(Calendar.DAY_OF_MONTH)

        val mDatePicker = DatePickerDialog(this, DatePickerDialog.OnDateSetListener {
                datePicker: DatePicker, selectedYear: Int, selectedMonth: Int, selectedDay: Int ->
            mCalendar.set(selectedYear, selectedMonth, selectedDay)
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            date.setText(format.format(mCalendar.time))
        }, mYear, mMonth, mDay)

        // Days before today are disabled in the picker, so a follow-up cannot be scheduled for a
        // past day.
        mDatePicker.datePicker.minDate = System.currentTimeMillis() - 1000
        mDatePicker.show()
    }

    private fun showTimePickerDialog(){
        val c = Calendar.getInstance()
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)

        // The picker uses a 24-hour clock and fixes the seconds at zero, so choosing 14:30 writes
        // "14:30:00".
        val mTimePicker = TimePickerDialog(this,
            TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                time.setText("$hourOfDay:$minute:00")
        }, hour, minute, true)

        mTimePicker.show()
    }

    /**
     * Toggles the loading overlay. FollowUpController shows it before the request and hides it on
     * each reply or error.
     */
    fun showLoading(isShow: Boolean) {
        if (isShow) {
            loadingView.start()
            layout_loading.visibility = View.VISIBLE
        } else {
            loadingView.stop()
            layout_loading.visibility = View.GONE
        }
    }

    companion object{
        fun start(context: Context, leadId: String){
            val intent = Intent(context, ScheduleFollowUpActivity::class.java)
            intent.putExtra(KeyConstants.LEAD_ID, leadId)
            context.startActivity(intent)
        }
    }
}
