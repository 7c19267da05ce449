/*
 * Builds one log entry for a lead and hands it to CreateLogController. The launching intent
 * supplies the lead, an optional status, an action id and a lead-profile flag; these choose the
 * screen title, the entries in the action spinner, and which of the reminder, follow-up or
 * site-visit date/time sections is shown. For call and message actions, initView calls
 * checkCallPermission or checkSMSPermission, and the overrides openCall and openSMS turn the
 * device's call or SMS history for the lead's telephone into LogReq entries. Picked images are
 * held as URIs and are only encoded when the log is built. On save, isValidForm gates
 * initActionLog, which reads formType to choose the section that supplies the date and time.
 */
package co.telnebex.crm.modules.myleads.details.actionlogs.create

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import co.telnebex.crm.R
import co.telnebex.crm.constants.Constants
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.data.model.ActionLog
import co.telnebex.crm.data.model.CallLog
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.LeadStatus
import co.telnebex.crm.data.model.SmsLog
import co.telnebex.crm.data.model.request.LogReq
import co.telnebex.crm.data.model.response.Label
import co.telnebex.crm.helpers.ImageHelper
import co.telnebex.crm.helpers.ReadCallLogsHelper
import co.telnebex.crm.helpers.ReadSmsHelper
import co.telnebex.crm.modules.base.BasePermissionRequestActivity
import co.telnebex.crm.modules.createleads.adapter.HintSpinnerAdapter
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.utils.gone
import co.telnebex.crm.utils.visible

import kotlinx.android.synthetic.main.activity_create_log.*

class CreateLogActivity : BasePermissionRequestActivity() {

    // Index into actionLogs of the spinner's current entry. It stays -1 until
    // initSpinnerActionLogs finds a non-empty list and sets it to 0. getActionId and getActionName
    // index actionLogs with it for every action except follow-up and site visit, so it must be
    // valid before a save.
    var selectedActionPosition = -1

    //List of attachment images
    var PICK_IMAGE_MULTIPLE = 1
    // URIs of the picked images, in the order they were added. initGridView shares this same list
    // with AttachmentAdapter, so removeItem's removeAt is what the grid shows after
    // notifyDataSetChanged.
    var mArrayUri = ArrayList<Uri>()

    //List of action logs
    var actionLogs = ArrayList<ActionLog>()
    // Starts as the intent's ACTION_ID, with -1 meaning none was passed. initCallLogs and
    // initSmsLogs overwrite it with ACTION_CALL or ACTION_MESSAGE.
    var actionId: Int = -1
    // initLogReqList replaces this with a fresh list each time it runs. An ActionLog that was
    // given the old list keeps that list.
    private var logReqList = ArrayList<LogReq>()

    //Adapter
    private var attachmentAdapter: AttachmentAdapter? = null

    //Controller
    private lateinit var controller: CreateLogController

    //Variable
    lateinit var lead: Lead
    // Stays null when the intent has no LEAD_STATUS and is passed to createLog as it is.
    var leadStatus: LeadStatus? = null
    var isFromLeadProfile: Boolean = false
    // Set by the label spinner's listener. Its optionValue becomes leadStatusAgent, which is null
    // if no label was ever selected.
    private var selectedLabel: Label? = null

    //From Call
    private var callLogs = ArrayList<CallLog>()

    //From SMS
    private var smsLogs = ArrayList<SmsLog>()

    private val RC_PHONE_AND_SMS = 100
    private val RC_STORAGE = 101

    // Form types decide which section getActionDate, getActionTime and isValidForm read. DEFAULT,
    // WHATSAPP, CALL and MESSAGE use reminder, FOLLOW_UP uses follow_up, and VIEWING uses
    // tvSiteVisit.
    val FORM_TYPE_DEFAULT = 0
    val FORM_TYPE_WHATSAPP = 1
    val FORM_TYPE_CALL = 2
    val FORM_TYPE_MESSAGE = 3
    val FORM_TYPE_VIEWING = 4
    val FORM_TYPE_FOLLOW_UP = 5
    // Only initView changes this, so the form reads the reminder section until an action has been
    // shown.
    var formType = FORM_TYPE_DEFAULT

    // The order matters. initActionLogs must fill the list before initSpinnerActionLogs builds the
    // adapter from it, and initActionType can only select a spinner position once that adapter
    // exists.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_log)

        controller = CreateLogController(this)
        initActionBar(toolbar, getType())
        configureSpinnerVisibility()
        initLabel()
        // Gives lead a value even when no LEAD extra arrives, as with the leadId and actionLog
        // start variants. Saving then sends an empty lead's id and action times.
        lead = Lead()
        if (intent.getSerializableExtra(KeyConstants.LEAD) != null) {
            lead = intent.getSerializableExtra(KeyConstants.LEAD) as Lead
        }
        if (intent.getSerializableExtra(KeyConstants.LEAD_STATUS) != null) {
            leadStatus = intent.getSerializableExtra(KeyConstants.LEAD_STATUS) as LeadStatus
        }
        isFromLeadProfile = intent.getBooleanExtra(KeyConstants.FROM_LEAD_PROFILE, false)
        mArrayUri = ArrayList()
        // -1 when the launcher passed no ACTION_ID. In that case initActionLogs adds nothing and
        // initActionType does nothing.
        actionId = intent.getIntExtra(KeyConstants.ACTION_ID, -1)
        initActionLogs()
        initSpinnerActionLogs()
        initActionType()

        upload_files.setOnClickListener {
            // The picker opens while fewer than 6 attachments are held; a multi-select can still
            // add several at once.
            if (mArrayUri.size < 6) {
                openGallery()
            } else {
                showToastMessage(getString(R.string.maximum_file_upload))
            }
        }
        initReminder()
        initFollowUp()
        initViewing()

        btn_save.setOnClickListener {
            if (isValidForm()) {
                // initActionLog is built only after validation passes, so attachment encoding
                // happens only for a save that goes ahead.
                controller.createLog(initActionLog(), leadStatus, lead)
            }
        }
    }

    // The label section is shown only for launches from the lead profile. Otherwise it is hidden
    // and selectedLabel stays null.
    private fun initLabel() {
        if (!intent.getBooleanExtra(KeyConstants.FROM_LEAD_PROFILE, false)) {
            tvLabel.gone()
            rlLabel.gone()
        }
    }

    // Fills the label spinner with the given labels; a null list leaves the adapter empty. The
    // adapter starts from its own empty list, and the labels are then added to it.
    fun initSpinnerLabel(data: List<Label>?) {
        val labels = ArrayList<Label>()
        if (data != null) {
            labels.addAll(data)
        }
        val adapter = HintSpinnerAdapter(this, arrayListOf<Label>())

        adapter.addAll(labels)
        adapter.setDropDownViewResource(R.layout.item_spinner_label)
        spinnerLabel.adapter = adapter
        spinnerLabel?.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Stores the selected item as a nullable Label. This is the only place
                // selectedLabel is assigned.
                selectedLabel = parent.selectedItem as Label?
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    // Gives the action bar title: follow-up, site visit, or the generic create-log title for any
    // other id, including -1.
    private fun getType(): String {
        val action = intent.getIntExtra(KeyConstants.ACTION_ID, -1)
        return when {
            action == Constants.ACTION_FOLLOW_UP -> resources.getString(R.string.follow_up)
            action == Constants.ACTION_SITE_VISIT -> resources.getString(R.string.site_visit)
            else -> resources.getString(R.string.create_log)
        }
    }

    // Follow-up and site visit hide the action spinner because getActionId and getActionName
    // return those ids straight from the intent, without reading the spinner.
    private fun configureSpinnerVisibility() {
        val action = intent.getIntExtra(KeyConstants.ACTION_ID, -1)
        when {
            action == Constants.ACTION_FOLLOW_UP -> {
                tvActionType.gone()
                rlActionLog.gone()
            }
            action == Constants.ACTION_SITE_VISIT -> {
                tvActionType.gone()
                rlActionLog.gone()
            }
            else -> {
                tvActionType.visible()
                rlActionLog.visible()
            }
        }
    }

    // Starts from ActionLog.getActionLogs(). With no action id the list stays as returned.
    // ACTION_FINISH_VIEWING appends a Finish Viewing entry. Any other passed id, follow-up and
    // site visit included, appends a Dropped entry.
    private fun initActionLogs() {
        actionLogs = ActionLog.getActionLogs()

        when (actionId) {
            -1 -> return
            Constants.ACTION_FINISH_VIEWING ->
                actionLogs.add(
                    ActionLog(
                        Constants.ACTION_FINISH_VIEWING,
                        "Finish Viewing"
                    )
                )
            else -> actionLogs.add(ActionLog(Constants.ACTION_DROP,
                "Dropped"))
        }
    }

    // When an action id was passed, this moves the spinner to that id's entry and disables it so
    // the user cannot change the action. It then shows the matching form straight away.
    private fun initActionType() {
        if (actionId != -1) {
            (findViewById(R.id.spinner_action_log) as Spinner).setSelection(getActionLogPosition(
                actionId))
            (findViewById(R.id.spinner_action_log) as Spinner).isEnabled = false
            initView(actionId)
        }
    }

    // Linear search that returns the index of the first entry with the given actionId. An absent
    // id or an empty list gives 0. Example: ids [3, 5, 7] with 5 passed; after reading index 1, i
    // is 2, so it returns 1.
    private fun getActionLogPosition(passedActionId: Int): Int {
        var i = 0
        val size = actionLogs.size

        if (size > 0) do {
            val log = actionLogs[i++]
            val id = log.actionId
            if (id != null && passedActionId == id)
                return i - 1
        } while (i < size)
        return 0
    }

    // Collects everything the controller sends. The date and time come from the section chosen by
    // formType, and the attachments are decoded and encoded at this point.
    private fun initActionLog(): ActionLog {
        val actionLog = ActionLog()
        actionLog.leadId = lead.id
        actionLog.actionId = getActionId()
        actionLog.actionString = getActionName()
        actionLog.notes = notes.text.toString()
        actionLog.actionDate = getActionDate()
        actionLog.actionTime = getActionTime()
        actionLog.attachmentsEncoded = getLogAttachments()
        actionLog.logReqList = logReqList
        actionLog.openActionTime = lead.openActionTime
        actionLog.closeActionTime = lead.closeActionTime
        actionLog.leadStatusAgent = selectedLabel?.optionValue

        return actionLog
    }

    // Reads the intent with a default of 0, not -1. Only site visit and follow-up bypass the
    // spinner; every other id takes its name from the spinner entry at selectedActionPosition.
    private fun getActionName(): String? {
        val actionId = intent.getIntExtra(KeyConstants.ACTION_ID, 0)
        return when {
            actionId == Constants.ACTION_SITE_VISIT -> resources.getString(R.string.site_visit)
            actionId == Constants.ACTION_FOLLOW_UP -> resources.getString(R.string.follow_up)
            else -> actionLogs[selectedActionPosition].actionString
        }
    }

    // Uses the same split as getActionName, so the id and the name always come from the same
    // source. The spinner entry's id can be null.
    private fun getActionId(): Int? {
        val actionId = intent.getIntExtra(KeyConstants.ACTION_ID, 0)
        if (actionId == Constants.ACTION_SITE_VISIT || actionId == Constants.ACTION_FOLLOW_UP)
            return actionId

        return actionLogs[selectedActionPosition].actionId
    }

    // Converts the fetched call logs when formType is CALL, or the SMS logs when it is MESSAGE;
    // any other form type leaves the new list empty. Example: two call logs become two LogReq
    // entries of TYPE_CALL, each carrying its duration, time and direction code.
    private fun initLogReqList() {
        this.logReqList = ArrayList<LogReq>()
        when {
            formType == FORM_TYPE_CALL -> {
                if (!callLogs.isEmpty()) {
                    for (log in callLogs) {
                        val logReq = LogReq()
                        logReq.callDuration = log.callDuration
                        logReq.logTime = log.callDayTime
                        logReq.type = Constants.TYPE_CALL
                        logReq.logType = log.dirCode
                        logReqList.add(logReq)
                    }
                }
            }
            formType == FORM_TYPE_MESSAGE -> {
                if (!smsLogs.isEmpty()) {
                    for (log in smsLogs) {
                        val logReq = LogReq()
                        logReq.logText = log.msg
                        logReq.logTime = log.time
                        logReq.type = Constants.TYPE_MESSAGE
                        logReq.logType = log.type
                        logReqList.add(logReq)
                    }
                }
            }
        }
    }

    // formType must already be FORM_TYPE_MESSAGE, which initView sets before checkSMSPermission;
    // otherwise initLogReqList discards the messages just read. The LogReq list is then shown
    // through initLogs.
    private fun initSmsLogs() {
        smsLogs = ReadSmsHelper.getSmsLogsByPhone(this,
            lead.telephone.toString())
        initLogReqList()
        actionId = Constants.ACTION_MESSAGE
        val actionLog = ActionLog()
        actionLog.actionId = actionId
        actionLog.logReqList = logReqList
        initLogs(actionLog)
    }

    // This mirrors initSmsLogs. It relies on formType being FORM_TYPE_CALL, which initView sets
    // before checkCallPermission.
    private fun initCallLogs() {
        callLogs = ReadCallLogsHelper.getCallLogsByNumber(this,
            lead.telephone.toString())
        initLogReqList()
        actionId = Constants.ACTION_CALL
        val actionLog = ActionLog()
        actionLog.actionId = Constants.ACTION_CALL
        actionLog.logReqList = logReqList
        initLogs(actionLog)
    }

    // Returns null, not an empty list, when nothing was picked. Each URI's stream is decoded into
    // a bitmap and closed by use before ImageHelper encodes the bitmap.
    private fun getLogAttachments(): ArrayList<String>? {
        if (mArrayUri.isEmpty()) {
            return null
        }

        val encoded = ArrayList<String>()
        for (uri: Uri in mArrayUri) {
            val bmp = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            encoded.add(ImageHelper.encodeImage(bmp))
        }

        return encoded
    }

    override fun openCall() {
        initCallLogs()
    }

    override fun openSMS() {
        initSmsLogs()
    }

    // Picks the section from formType. Any other value returns null.
    private fun getActionDate(): String? {
        if (formType == FORM_TYPE_DEFAULT || formType == FORM_TYPE_WHATSAPP || formType == FORM_TYPE_MESSAGE || formType == FORM_TYPE_CALL) {
            return getActionDateByFormType(reminder)
        } else if (formType == FORM_TYPE_FOLLOW_UP) {
            return getActionDateByFormType(follow_up)
        } else if (formType == FORM_TYPE_VIEWING) {
            return getActionDateByFormType(tvSiteVisit)
        }
        return null
    }

    // The date TextView keeps the R.string.date placeholder until a date is picked. That
    // placeholder text is reported as null, so an unpicked date is never sent.
    private fun getActionDateByFormType(action: View): String? {
        val text: String = action.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.date).text.toString()
        return when (text) {
            getString(R.string.date) -> null
            else -> text
        }
    }

    // Follows getActionDate's mapping of form types to sections, using the time field and the
    // R.string.time placeholder.
    private fun getActionTime(): String? {
        if (formType == FORM_TYPE_DEFAULT || formType == FORM_TYPE_WHATSAPP || formType == FORM_TYPE_MESSAGE || formType == FORM_TYPE_CALL) {
            return getActionTimeByFormType(reminder)
        } else if (formType == FORM_TYPE_FOLLOW_UP) {
            return getActionTimeByFormType(follow_up)
        } else if (formType == FORM_TYPE_VIEWING) {
            return getActionTimeByFormType(tvSiteVisit)
        } else if (formType == FORM_TYPE_VIEWING) {
            return getActionTimeByFormType(tvSiteVisit)
        }
        return null
    }

    private fun getActionTimeByFormType(action: View): String? {
        val text = action.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.time).text.toString()
        return when (text) {
            getString(R.string.time) -> null
            else -> text
        }
    }

    // Date and time are required only for launches from the lead profile; other launches always
    // pass. Both checks run, so both fields can show their error at once.
    private fun isValidForm(): Boolean {
        var isDateValid: Boolean
        var isTimeValid: Boolean
        if (intent.getBooleanExtra(KeyConstants.FROM_LEAD_PROFILE, false)) {
            if (formType == FORM_TYPE_DEFAULT || formType == FORM_TYPE_MESSAGE || formType == FORM_TYPE_CALL || formType == FORM_TYPE_WHATSAPP) {
                isDateValid = isDateFilled(reminder)
                isTimeValid = isTimeFilled(reminder)
            } else if (formType == FORM_TYPE_FOLLOW_UP) {
                isDateValid = isDateFilled(follow_up)
                isTimeValid = isTimeFilled(follow_up)
            } else if (formType == FORM_TYPE_VIEWING) {
                isDateValid = isDateFilled(tvSiteVisit)
                isTimeValid = isTimeFilled(tvSiteVisit)
            } else {
                isDateValid = true
                isTimeValid = true
            }
        } else {
            isDateValid = true
            isTimeValid = true
        }
        return (isDateValid && isTimeValid)
    }

    // Compares the shown text with the placeholder and marks the date field with a required-field
    // error when they match.
    private fun isDateFilled(action: View): Boolean {
        if (action.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.date).text == getString(R.string.date)) {
            action.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.date).error = getString(R.string.error_required_field)
            return false
        }
        return true
    }

    private fun isTimeFilled(action: View): Boolean {
        if (action.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.time).text == getString(R.string.time)) {
            action.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.time).error = getString(R.string.error_required_field)
            return false
        }
        return true
    }

    // Unchecking clears the date and time through clearDateTimeForm before hiding them. This
    // matters because getActionDate and getActionTime read the text whether or not the section is
    // visible.
    private fun initReminder() {
        reminder.findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, isChecked ->
            when (isChecked) {
                true -> reminder.findViewById<View>(R.id.date_time).visibility = View.VISIBLE
                false -> {
                    clearDateTimeForm(
                        reminder.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.date),
                        reminder.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.time)
                    )
                    reminder.findViewById<View>(R.id.date_time).visibility = View.GONE
                }
            }
            // All three sections write the same isReminderChecked flag, so it holds whichever
            // checkbox changed last.
            isReminderChecked = isChecked
        }
        initReminderDateTime()
    }

    // Each field opens its picker with the same TextView as the target, so the picked value is
    // what getActionDate and isDateFilled later read.
    private fun initReminderDateTime() {
        reminder.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.date).setOnClickListener {
            showDatePickerDialog(reminder.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.date))
        }
        reminder.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.time).setOnClickListener {
            showTimePickerDialog(reminder.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.time))
        }
    }

    // Same pattern as initReminder, applied to the follow_up section.
    private fun initFollowUp() {
        follow_up.findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, isChecked ->
            when (isChecked) {
                true -> follow_up.findViewById<View>(R.id.date_time).visibility = View.VISIBLE
                false -> {
                    clearDateTimeForm(
                        follow_up.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.date),
                        follow_up.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.time)
                    )
                    follow_up.findViewById<View>(R.id.date_time).visibility = View.GONE
                }
            }
            isReminderChecked = isChecked
        }
        initFollowUpDateTime()
    }

    private fun initFollowUpDateTime() {
        follow_up.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.date).setOnClickListener {
            showDatePickerDialog(follow_up.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.date))
        }
        follow_up.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.time).setOnClickListener {
            showTimePickerDialog(follow_up.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.time))
        }
    }

    // Same pattern as initReminder, applied to the tvSiteVisit section that the viewing and
    // site-visit forms use.
    private fun initViewing() {
        tvSiteVisit.findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, isChecked ->
            when (isChecked) {
                true -> tvSiteVisit.findViewById<View>(R.id.date_time).visibility = View.VISIBLE
                false -> {
                    clearDateTimeForm(
                        tvSiteVisit.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.date),
                        tvSiteVisit.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.time)
                    )
                    tvSiteVisit.findViewById<View>(R.id.date_time).visibility = View.GONE
                }
            }
            isReminderChecked = isChecked
        }
        initViewingDateTime()
    }

    private fun initViewingDateTime() {
        tvSiteVisit.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.date).setOnClickListener {
            showDatePickerDialog(tvSiteVisit.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.date))
        }
        tvSiteVisit.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.time).setOnClickListener {
            showTimePickerDialog(tvSiteVisit.findViewById<View>(R.id.date_time).findViewById<TextView>(R.id.time))
        }
    }

    // Requests images with multi-select allowed. The result comes back to onActivityResult under
    // PICK_IMAGE_MULTIPLE.
    private fun openGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_MULTIPLE)
    }

    // An empty list leaves the spinner without an adapter and selectedActionPosition at -1.
    // Otherwise each entry's actionString is shown, and a null string appears as "null".
    private fun initSpinnerActionLogs() {
        val list = ArrayList<String>()

        if (actionLogs.isEmpty()) return

        selectedActionPosition = 0
        for (log: ActionLog in actionLogs) {
            list.add(log.actionString.toString())
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, list)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_action_log.adapter = adapter
        spinner_action_log.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedActionPosition = position
                // Shows the form of the chosen action's own id, not of position + 1; a follow-up or
                // site-visit form keeps the id it was opened with.
                initView(getActionId()!!)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    // Resets to the reminder section, then applies the action. WhatsApp passes a preview log with
    // the lead's open and close times to initLogs. Call and message only set formType and ask for
    // permission. Viewing and site visit share FORM_TYPE_VIEWING, and any unlisted id falls to
    // FORM_TYPE_DEFAULT.
    private fun initView(action: Int) {
        tvSiteVisit.visibility = View.GONE
        reminder.visibility = View.VISIBLE
        follow_up.visibility = View.GONE
        if (action == Constants.ACTION_WHATSAPP) {
            formType = FORM_TYPE_WHATSAPP
            val actionLog = ActionLog()
            actionLog.actionId = Constants.ACTION_WHATSAPP
            actionLog.openActionTime = lead.openActionTime
            actionLog.closeActionTime = lead.closeActionTime
            initLogs(actionLog)
        } else if (action == Constants.ACTION_CALL) {
            formType = FORM_TYPE_CALL
            checkCallPermission()
        } else if (action == Constants.ACTION_MESSAGE) {
            formType = FORM_TYPE_MESSAGE
            checkSMSPermission()
        } else if (action == Constants.ACTION_VIEWING) {
            tvSiteVisit.visibility = View.VISIBLE
            reminder.visibility = View.GONE
            follow_up.visibility = View.GONE
            layout_log.visibility = View.GONE
            formType = FORM_TYPE_VIEWING
        } else if (action == Constants.ACTION_SITE_VISIT) {
            tvSiteVisit.visibility = View.VISIBLE
            reminder.visibility = View.GONE
            follow_up.visibility = View.GONE
            layout_log.visibility = View.GONE
            formType = FORM_TYPE_VIEWING
        } else if (action == Constants.ACTION_FOLLOW_UP) {
            tvSiteVisit.visibility = View.GONE
            reminder.visibility = View.GONE
            follow_up.visibility = View.VISIBLE
            layout_log.visibility = View.GONE
            formType = FORM_TYPE_FOLLOW_UP
        } else {
            tvSiteVisit.visibility = View.GONE
            reminder.visibility = View.VISIBLE
            follow_up.visibility = View.GONE
            layout_log.visibility = View.GONE
            formType = FORM_TYPE_DEFAULT
        }
    }

    // A single pick arrives in data.data and a multiple pick in clipData. Any other request code,
    // a cancel or missing data shows the not-picked toast. super is always called after the
    // handling.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When an Image is picked
        try {
            if (requestCode == PICK_IMAGE_MULTIPLE && resultCode == RESULT_OK && null != data) {
                val FILE = arrayOf(MediaStore.Images.Media.DATA)
                if (data.data != null) {
                    val mImageUri = data.data
                    // Get the cursor
                    val cursor = contentResolver.query(mImageUri!!,
                        FILE, null, null, null)
                    // Move to first row
                    cursor?.moveToFirst()
                    cursor?.getColumnIndex(FILE[0])
                    cursor?.close()
                    mArrayUri.add(mImageUri)
                    initGridView(mArrayUri)
                } else {
                    if (data.clipData != null) {
                        val mClipData = data.clipData
                        val cnt = mClipData!!.itemCount
                        if (cnt > 0) {
                            for (i in 0 until cnt) {
                                val mImageUri = mClipData.getItemAt(i).uri
                                mArrayUri.add(mImageUri)
                                val cursor = contentResolver.query(mImageUri, FILE, null, null, null)
                                cursor?.moveToFirst()
                                cursor?.getColumnIndex(FILE[0])
                                cursor?.close()
                                // This rebuilds the grid after each clip item, so the final call
                                // shows every URI.
                                initGridView(mArrayUri)
                            }
                        }
                    }
                }
            } else {
                Toast.makeText(this, "You haven't picked Image", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Any exception in the block ends here with a toast.
            Toast.makeText(this, "Error loading images", Toast.LENGTH_LONG).show()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Makes a new adapter over the shared list on each call. Vertical spacing and the top margin
    // are both set to the horizontal spacing, so a spacing of 8 gives 8 between rows and 8 above
    // the grid.
    private fun initGridView(mArrayUri: ArrayList<Uri>) {
        attachmentAdapter = AttachmentAdapter(this, mArrayUri)
        gridview_images.adapter = attachmentAdapter
        gridview_images.verticalSpacing = gridview_images.horizontalSpacing
        gridview_images.isExpanded = true

        val params = gridview_images.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(0, gridview_images.horizontalSpacing, 0, 0)
    }

    // Needs attachmentAdapter to exist, which holds once initGridView has shown at least one
    // image. Removal by index changes the list the adapter is reading.
    fun removeItem(index: Int) {
        mArrayUri.removeAt(index)
        attachmentAdapter!!.notifyDataSetChanged()
    }

    // While loading is shown, btn_save stops accepting clicks, so a second createLog cannot start
    // during a request.
    fun showLoading(show: Boolean) {
        when (show) {
            true -> {
                loadingView.start()
                layout_loading.visibility = View.VISIBLE
            }
            false -> {
                loadingView.stop()
                layout_loading.visibility = View.GONE
            }
        }
        btn_save.isClickable = !show
    }

    // For lead-profile launches, this records MainActivity as the last activity. RESULT_OK reaches
    // only a caller that used startActivityForResult.
    fun handleFinishCreateLog() {
        if (isFromLeadProfile) {
            LocalData.saveLastActivity(MainActivity::class.java.name)
        }
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        /**
         * Request code used only by the Activity start variant. That is the one caller that can
         * receive the RESULT_OK from handleFinishCreateLog.
         */
        private const val ACTION_RESULT_CODE = 1000

        /**
         * With a null context nothing starts, because of the safe call. Without ACTION_ID the
         * screen opens with the generic title and the spinner unlocked.
         */
        fun start(context: Context?, lead: Lead) {
            val intent = Intent(context, CreateLogActivity::class.java)
            intent.putExtra(KeyConstants.LEAD, lead)
            context?.startActivity(intent)
        }

        /**
         * Passes only ACTION_LOG. onCreate reads no such extra, so lead stays an empty Lead() and
         * actionId stays -1.
         */
        fun start(context: Context, actionLog: ActionLog) {
            val intent = Intent(context, CreateLogActivity::class.java)
            intent.putExtra(KeyConstants.ACTION_LOG, actionLog)
            context.startActivity(intent)
        }

        /**
         * The only variant started for a result. Its Activity may be null, in which case nothing
         * starts.
         */
        fun start(
            context: Activity?,
            lead: Lead,
            actionId: Int,
            isFromLeadProfile: Boolean = false
        ) {
            val intent = Intent(context, CreateLogActivity::class.java)
            intent.putExtra(KeyConstants.ACTION_ID, actionId)
            intent.putExtra(KeyConstants.LEAD, lead)
            intent.putExtra(KeyConstants.FROM_LEAD_PROFILE, isFromLeadProfile)
            context?.startActivityForResult(intent, ACTION_RESULT_CODE)
        }

        /**
         * Passes LEAD_ID rather than LEAD. onCreate reads only LEAD, so lead stays an empty
         * Lead().
         */
        fun start(
            context: Context,
            leadId: String,
            actionId: Int,
            isFromLeadProfile: Boolean = false
        ) {
            val intent = Intent(context, CreateLogActivity::class.java)
            intent.putExtra(KeyConstants.ACTION_ID, actionId)
            intent.putExtra(KeyConstants.LEAD_ID, leadId)
            intent.putExtra(KeyConstants.FROM_LEAD_PROFILE, isFromLeadProfile)
            context.startActivity(intent)
        }

        /**
         * leadStatus may be null; onCreate's null check then leaves the field null for createLog.
         */
        fun start(
            context: Context,
            lead: Lead,
            leadStatus: LeadStatus?,
            actionId: Int,
            isFromLeadProfile: Boolean = false
        ) {
            val intent = Intent(context, CreateLogActivity::class.java)
            intent.putExtra(KeyConstants.LEAD, lead)
            intent.putExtra(KeyConstants.ACTION_ID, actionId)
            intent.putExtra(KeyConstants.LEAD_STATUS, leadStatus)
            intent.putExtra(KeyConstants.FROM_LEAD_PROFILE, isFromLeadProfile)
            context.startActivity(intent)
        }
    }
}
