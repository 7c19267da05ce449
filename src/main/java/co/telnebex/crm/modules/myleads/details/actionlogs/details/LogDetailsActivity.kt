/*
 * Shows one action log for a lead and lets the user edit its notes, date and time, save it, or
 * mark it as done. onCreate reads the log id from the intent and asks LogDetailsController to
 * fetch the log. initActionLog then fills the form and stores the log in actionLog, which
 * saveNewLog reads, so saving has no effect until the load has finished. The form is locked by
 * disableForm when the log is already done, when the IS_DONE extra is set, or when the action has
 * no label.
 */
package co.telnebex.crm.modules.myleads.details.actionlogs.details

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import co.telnebex.crm.R
import co.telnebex.crm.constants.Constants.ACTION_FOLLOW_UP
import co.telnebex.crm.constants.Constants.ACTION_SITE_VISIT
import co.telnebex.crm.constants.Constants.ACTION_VIEWING
import co.telnebex.crm.constants.Constants.FOLLOW_UP_DONE
import co.telnebex.crm.constants.KeyConstants.IS_DONE
import co.telnebex.crm.constants.KeyConstants.LEAD_ID
import co.telnebex.crm.constants.KeyConstants.LOG_ID
import co.telnebex.crm.data.model.ActionLog
import co.telnebex.crm.data.model.Attachment
import co.telnebex.crm.helpers.ActionLogHelper
import co.telnebex.crm.modules.base.BaseCallSmsLogActivity
import co.telnebex.crm.utils.dp
import co.telnebex.crm.utils.gone

import kotlinx.android.synthetic.main.activity_log_details.*

class LogDetailsActivity : BaseCallSmsLogActivity() {

    // Assigned only as the last step of initActionLog, and saveNewLog checks isInitialized before
    // reading it.
    lateinit var actionLog: ActionLog
    // Stays null when the two-argument start overload is used, and saveNewLog then writes that
    // null into the log's leadId.
    private var leadId: String? = null

    companion object {

        /**
         * Both overloads send the log id as a String extra, because onCreate reads it with
         * getStringExtra. If context is null, nothing is started.
         */
        fun start(context: Context?, logId: String?, leadId: String, isDone: Boolean? = false) {
            val intent = Intent(context, LogDetailsActivity::class.java)
            intent.putExtra(LOG_ID, logId)
            intent.putExtra(LEAD_ID, leadId)
            intent.putExtra(IS_DONE, isDone)
            context?.startActivity(intent)
        }

        /**
         * Omits LEAD_ID and IS_DONE, so only the log's own follow-up status and its action label
         * can lock the form.
         */
        fun start(context: Context,id: String){
            val intent = Intent(context,  LogDetailsActivity::class.java)
            intent.putExtra(LOG_ID,id)
            context.startActivity(intent)

        }
    }



    // Parsed from the string extra, so an id that is not numeric makes toLong throw a
    // NumberFormatException in onCreate.
    private var logId: Long? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_details)
        initActionBar(findViewById<Toolbar>(R.id.toolbar), getString(R.string.log_details))

        // The fetch starts only when an id is present; without one the screen stays empty and
        // saving does nothing.
        if (intent.getStringExtra(LOG_ID) != null) {
            val logIdExtra = intent.getStringExtra(LOG_ID)
            logId = logIdExtra?.toLong()
            val logController = LogDetailsController(this)
            logController.getActionLogsByLogId(logIdExtra!!)
        }

        if(intent.getStringExtra(LEAD_ID) != null){
            leadId = intent.getStringExtra(LEAD_ID)
        }

        btn_done.setOnClickListener {
            showMarkAsDoneDialog()
        }

        date.setOnClickListener {
            showDatePickerDialog(date)
        }

        time.setOnClickListener {
            showTimePickerDialog(time)
        }

        btn_save.setOnClickListener {
            saveNewLog()
        }
    }
    // Copies the edited fields back onto the loaded log object and passes that same object to the
    // controller.
    private fun saveNewLog() {
        // Until the log has loaded there is nothing to save.
        if (!::actionLog.isInitialized) return
        actionLog.notes = notes.text.toString()
        actionLog.actionDate = date.text.toString()
        actionLog.actionTime = time.text.toString()
        actionLog.leadId = leadId
        LogDetailsController(this).saveNewLog(actionLog)
    }

    // Uses the Long parsed in onCreate, which is null when no id extra was given.
    private fun markAsDone(){
        LogDetailsController(this).markAsDone(logId)
    }

    // Only the positive button calls markAsDone; pressing cancel, pressing back or tapping outside
    // just closes the dialog.
    private fun showMarkAsDoneDialog() {
        val message = getString(R.string.message_follow_up_mark_done)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(getString(R.string.schedule_mark_as_done))
        dialogBuilder.setMessage(message)
        dialogBuilder.setCancelable(true)
        dialogBuilder.setPositiveButton(resources.getString(R.string.ok)) { _, _ ->
           markAsDone()
        }
        dialogBuilder.setNegativeButton(resources.getString(R.string.cancel)
        ) { dialog: DialogInterface, _: Int -> dialog.cancel() }
        val b = dialogBuilder.create()
        b.show()

    }

    // Called with the loaded log. Save does nothing before this has run, because saveNewLog needs
    // the lateinit actionLog, which is only assigned at the end of this method.
    fun initActionLog(log: ActionLog) {
        val actionId = log.actionId
        // Follow-up, viewing and site-visit logs keep the done button, hide the reminder label and
        // give actionType and reminder 16dp side margins; every other action hides the done
        // button.
        if (actionId == ACTION_FOLLOW_UP || actionId == ACTION_VIEWING || actionId == ACTION_SITE_VISIT) {
            btn_done.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvReminder).gone()
            action.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(16.dp, 8.dp, 16.dp, 0)
            actionType.layoutParams = params
            reminder.layoutParams = params
        } else {
            btn_done.visibility = View.GONE
        }
        // Each of the three locking checks only hides or disables views and nothing re-enables
        // them, so any one match locks the form.
        if (log.followUpStatus != null && log.followUpStatus == FOLLOW_UP_DONE) {
            disableForm()
        }
        if (intent.getBooleanExtra(IS_DONE, false)) {
            disableForm()
        }
        // This is null when actionId is null. Null does not equal "", so the else branch runs and
        // the else arm sets actionType's text to null.
        val actionStatus = actionId?.let { ActionLogHelper.getActionString(this, it) }

        // An empty label from the helper hides both label views and locks the form.
        if (actionStatus == "") {
            actionType.visibility = View.GONE
            action.visibility = View.GONE
            disableForm()
        } else {
            when (log.actionId) {
                ACTION_FOLLOW_UP -> {
                    toolbar.title = actionStatus
                }
                ACTION_SITE_VISIT -> {
                    toolbar.title = actionStatus
                }
                else -> {
                    actionType.text = actionStatus
                }
            }

        }
        // Runs after the block above whatever its outcome, so follow-up and site-visit logs
        // replace actionType's text with fixed strings.
        when(log.actionId){
            ACTION_FOLLOW_UP ->{
                action.text = actionStatus
                actionType.text = resources.getString(R.string.set_follow_up)
            }
            ACTION_SITE_VISIT ->{
                action.text = resources.getString(R.string.appoinment)
                actionType.text = resources.getString(R.string.site_visit_schedule)
            }
        }

        notes.setText(log.notes)
        date.text = log.actionDate
        time.text = log.actionTime

        initLogs(log)
        initAttachment(log.attachments)
        // Assigned last, so a save cannot use a half-initialised screen.
        this.actionLog = log
    }

    // Setting isClickable to false after the listeners were set keeps the date and time pickers
    // from opening.
    private fun disableForm() {
        btn_save.visibility = View.GONE
        btn_done.visibility = View.GONE
        notes.isEnabled = false
        date.isClickable = false
        time.isClickable = false
    }


    private fun initAttachment(attachments: List<Attachment>?) {
        if(!attachments.isNullOrEmpty()){
            gridview_images.adapter = LogAttachmentAdapter(this, attachments as ArrayList<Attachment>)
            // The vertical spacing and the top margin both copy the horizontal spacing, so the
            // gaps around the images are equal.
            gridview_images.verticalSpacing = gridview_images.horizontalSpacing
            gridview_images.isExpanded = true
            val params = gridview_images.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, gridview_images.horizontalSpacing, 0, 0)

        } else {
            // With a null or empty list, the whole attachment section is hidden.
            layout_attachment.visibility = View.GONE
        }
    }

    // Starts or stops the loading animation together with showing or hiding its container.
    fun showLoading(isShow: Boolean) {
        if (isShow) {
            loadingView.start()
            layout_loading.visibility = View.VISIBLE
        } else {
            loadingView.stop()
            layout_loading.visibility = View.GONE
        }
    }

}
