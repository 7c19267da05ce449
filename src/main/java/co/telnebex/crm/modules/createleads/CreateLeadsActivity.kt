/*
 * Shows a form that creates a lead or, when started with a non-create type, edits an existing one,
 * and builds a Lead from the form on save. onCreate lays out the form and asks
 * CreateLeadsController for master data. Each list is handed to one of the public initSpinner*
 * methods, which fills one spinner and keeps the current choice in a lateinit field through that
 * spinner's selection listener. On save, CreateLeadsValidator reads the form through the get* and
 * display*Error methods. Only if it passes does initLead copy fields and selections into lead
 * before the controller sends it. The purpose spinner's others entry collects free text through
 * OtherBuyerPurposeDialogFragment and writes it back into buyerPurposeSource.
 */
package co.telnebex.crm.modules.createleads

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import co.telnebex.crm.R
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.model.CountryCode
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.Option
import co.telnebex.crm.data.model.Project
import co.telnebex.crm.data.model.response.Label
import co.telnebex.crm.modules.base.countrycode.BaseCountryCodeActivity
import co.telnebex.crm.modules.createleads.adapter.HintSpinnerAdapter
import co.telnebex.crm.modules.createleads.dialog.OtherBuyerPurposeDialogFragment
import co.telnebex.crm.utils.gone

import kotlinx.android.synthetic.main.activity_create_leads.*

class CreateLeadsActivity : BaseCountryCodeActivity() {

    // Current choice of each spinner. It stays uninitialized when the matching list is null or
    // empty, which is why initLead checks isInitialized before reading each one.
    private lateinit var source: Option
    private lateinit var project: Project
    // Chosen purpose Option. For an others entry, its optionValue carries the typed text.
    internal lateinit var purpose: Option
    private lateinit var timeline: Option
    private lateinit var budget: Option
    private lateinit var status: Option
    // Replaced by the Lead from the intent when editing. initLead writes into this same object, so
    // fields the form never touches keep their values from the intent.
    private lateinit var lead: Lead
    // True until the purpose spinner reports its first selection. That first one, even an others
    // entry, is taken without the dialog, so the spinner's initial or programmatic selection does
    // not pop the dialog.
    internal var isFirstOpened: Boolean = true

    // Label chosen in spinnerLabel. While null, initLead sends a LeadStatusAgent built from a null
    // value.
    private var selectedLabel: Label? = null

    companion object {

        /**
         * Prefix compared case-insensitively to detect the others purpose entry. It is also the
         * exact value stored in lead.purpose for any others choice.
         */
        private const val OTHERS_PURPOSE = "others"

        /**
         * Opens the form without a lead. A null context returns before any Intent is built.
         */
        fun start(context: Context?, type: String = KeyConstants.LEAD_TYPE_CREATE) {
            val intent = Intent(context ?: return, CreateLeadsActivity::class.java)
            intent.putExtra(KeyConstants.LEAD_TYPE, type)
            context?.startActivity(intent)
        }

        /**
         * Also passes lead as a Serializable extra. onCreate reads it back only when type is not
         * LEAD_TYPE_CREATE.
         */
        fun start(
            context: Context?,
            type: String = KeyConstants.LEAD_TYPE_CREATE,
            lead: Lead
        ) {
            val intent = Intent(context ?: return, CreateLeadsActivity::class.java)
            intent.putExtra(KeyConstants.LEAD_TYPE, type)
            intent.putExtra(KeyConstants.LEAD, lead)
            context?.startActivity(intent)
        }
    }

    // Mode read from the intent. onCreate treats any value other than LEAD_TYPE_CREATE as an
    // update.
    var type: String? = KeyConstants.LEAD_TYPE_CREATE

    // Display strings backing the purpose spinner, one per purpose Option in the same order. A
    // position therefore indexes both this list and the data list. An others entry may show typed
    // text instead of its plain name.
    val buyerPurposeSource = ArrayList<String>()

    // Receives the others dialog's result. onSubmit makes the submitted Option the purpose and
    // rewrites its spinner text in place; onCancel moves the spinner back to the previous purpose.
    internal val otherPurposeListener = object : OtherBuyerPurposeDialogFragment.SubmitDialogListener{

        override fun onSubmit(buyerPurpose: Option?) {
            buyerPurpose?.let {
                purpose = it

                // getOtherBuyerPurpose can only read the typed text back from labels shown as
                // "others - <text>".
                val definedOther = String.format(resources.getString(R.string.other_buyer_purpose), purpose.optionValue)
                // An others name resolves to the first entry starting with "others", whatever text
                // it currently shows.
                val selectedPosition = getSelectedPurposePosition(purpose.optionName)

                // set new value on the list shown by the purpose spinner
                buyerPurposeSource[selectedPosition] = definedOther

                // notify adapter to update
                val adapter = spinner_purposes.adapter as ArrayAdapter<*>?
                adapter?.notifyDataSetChanged()
            }
        }

        // Only a previous purpose that is not an others entry is restored. If it was others, or
        // its name is null, the spinner stays where it is.
        override fun onCancel() {
            // set back to the previous selected
            if (purpose.optionName?.startsWith(OTHERS_PURPOSE, true) == false) {
                spinner_purposes.setSelection(getSelectedPurposePosition(purpose.optionName))
            }
        }
    }

    // initLead later prepends this text to the phone number.
    override fun onCountryCodeSelected(countryCode: CountryCode) {
        country_code.text = countryCode.code.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_leads)

        // Create title first; replaced below when the intent carries another type.
        initActionBar(toolbar, getString(R.string.create_leads), titleToolbar)

        lead = Lead()

        // With no type extra, the activity stays in create mode and lead stays the empty Lead.
        if (intent.getStringExtra(KeyConstants.LEAD_TYPE) != null) {

            type = intent.getStringExtra(KeyConstants.LEAD_TYPE)
            if (type.equals(KeyConstants.LEAD_TYPE_CREATE)) {
                initActionBar(toolbar, getString(R.string.create_leads), titleToolbar)
            } else {
                initActionBar(toolbar, getString(R.string.update_lead), titleToolbar)
                // Must come before initLeadForm, which reads name, telephone, email and notes from
                // lead.
                lead = intent.getSerializableExtra(KeyConstants.LEAD) as Lead
                initLeadForm()
            }
        }

        btn_save.setOnClickListener {
            // initLead takes only the selections whose spinner was filled; a list that came back
            // empty or failed leaves that field of the lead as it was.
            if (CreateLeadsValidator(this).validateForm()) {
                initLead()
                CreateLeadsController(this).createLead(lead)
            }
        }

        // Drops a leading zero once the text is longer than one character, e.g. "0812" becomes
        // "812". setText fires this watcher again, so "00812" ends as "812" after two passes. A
        // lone "0" is kept until the next digit arrives.
        val phoneWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    if(s.length > 1 && s.toString()[0] == '0') {
                        phone.setText(s.subSequence(1, s.length).toString())
                        // setText moves the cursor, so it is put back at the end.
                        phone.setSelection(phone.text.length)
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        }

        phone.addTextChangedListener(phoneWatcher)

        // Spinners stay empty, and their selection fields uninitialized, until the lists reach the
        // initSpinner* methods.
        getMasterData()
        layout_country_code.setOnClickListener {
            showCountryCodeDialog()
        }
    }

    // Fills the form from the edited lead and locks name, phone, country code, source and project.
    // It hides the phone layout and the status row.
    private fun initLeadForm() {
        name.setText(lead.name)
        phone.setText(getExtractedPhoneNumber())
        email.setText(lead.email)
        notes.setText(lead.notes)
        country_code.setText(getExtractedCountryCode())

        name.isEnabled = false
        phone.isEnabled = false
        country_code.isEnabled = false
        layout_phone.visibility = View.GONE

        hideStatus()
        disableUneditableField()
    }

    private fun disableUneditableField() {
        spinner_source.isEnabled = false
        spinner_projects.isEnabled = false
    }

    private fun hideStatus() {
        tvStatus.gone()
        rlStatus.gone()
    }

    // Treats the first three characters of telephone as the country code and the rest as the
    // number, the reverse of the join in initLead. For example, "+62812" splits into "+62" and
    // "812".
    private fun getExtractedCountryCode(): String {
        return lead.telephone?.take(3).toString()
    }

    private fun getExtractedPhoneNumber(): String {
        return lead.telephone?.drop(3).toString()
    }

    private fun initLead() {
        lead.name = name.text.toString()
        // Code and number are joined with no separator. getExtractedCountryCode relies on the code
        // being three characters.
        lead.telephone = "${country_code.text}${phone.text}"
        lead.email = email.text.toString()
        if (::source.isInitialized) lead.leadSource = source.optionId.toString()
        if (::status.isInitialized) lead.statusId = status.optionValue
        lead.notes = notes.text.toString()
        if (::project.isInitialized) lead.projectId = project.id.toString()
        // cleanPurpose stores any others entry as plain "others", with the typed text kept
        // separately in purposeOtherValue.
        if (::purpose.isInitialized) lead.purpose = purpose.optionName?.cleanPurpose()
        if (::purpose.isInitialized) lead.purposeOtherValue = purpose.optionValue
        if (::timeline.isInitialized) lead.timeline = timeline.optionValue
        if (::budget.isInitialized) lead.budget = budget.optionValue
        lead.leadStatusAgent = Lead.LeadStatusAgent(
            selectedLabel?.optionValue
        )
    }

    // "Others - rental" gives "others"; names without the prefix come back unchanged.
    private fun String.cleanPurpose(): String? {
        return if (this.startsWith(OTHERS_PURPOSE, ignoreCase = true)) {
            OTHERS_PURPOSE
        } else this
    }

    private fun getMasterData() {
        CreateLeadsController(this).getMasterData()
    }

    // Shows options by optionName. A null or empty list returns before the spinner is touched,
    // leaving source uninitialized. Otherwise the first entry is the default, then the entry
    // matching lead.leadSource is selected.
    fun initSpinnerSource(data: ArrayList<Option>?) {

        val items = ArrayList<String>()

        if (data == null) {
            return
        } else {
            if (data.isNotEmpty()) {
                for (i in data) {
                    items.add(i.optionName.toString())
                }
            } else {
                return
            }
        }

        // Default choice until the listener reports a selection.
        source = data[0]

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_source.adapter = adapter

        spinner_source?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{

            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {

                // data is captured by the listener, so positions map straight back to the Option
                // list given here.
                source = data[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

       // For a new lead, leadSource is null, the index is -1 and the first entry stays selected.
       if(getIndexSelectionSource(data)!=-1)
        spinner_source.setSelection(getIndexSelectionSource(data))
    }

    // Compares leadSource with each optionName and returns the first matching index, or -1.
    private fun getIndexSelectionSource(data: ArrayList<Option>): Int {

        if(lead.leadSource == null) // for null
            return -1

        for (i in 0 until data.size) {
            if(data[i].optionName.toString() == lead.leadSource)
                return i
        }
        return -1
    }

    // Unlike the other spinners, no default is set before the type check. In update mode status is
    // rebuilt from the intent's lead rather than taken from a list entry.
    fun initSpinnerStatus(data: ArrayList<Option>?) {

        val items = ArrayList<String>()

        if (data == null) {
            return
        } else {
            if (data.isNotEmpty()) {
                for (i in data) {
                    items.add(i.optionName.toString())
                }
            } else {
                return
            }
        }

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_status.adapter = adapter

        spinner_status?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                status = data[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        val type = intent.getStringExtra(KeyConstants.LEAD_TYPE)
        if (type != null) {
            if (type == KeyConstants.LEAD_TYPE_UPDATE) {
                val lead = intent.getSerializableExtra(KeyConstants.LEAD) as Lead
                // Built from lead.status, so status holds the stored id even before the spinner
                // reports anything.
                status = Option(optionName = lead.status?.statusLabel, optionValue = lead.status?.statusId.toString())
                if (status.optionValue != null) {
                    // ArrayAdapter.getPosition finds the label string by equality and gives -1
                    // when no item matches.
                    spinner_status.setSelection(adapter.getPosition(status.optionName))
                }
            } else
            status = data[0]
        }
    }

    // Projects are shown by name but matched to the lead by id, which is also what initLead
    // stores.
    fun initSpinnerProjects(data: ArrayList<Project>?) {

        val items = ArrayList<String>()

        if (data == null) {
            return
        } else {
            if (data.isNotEmpty()) {
                for (i in data) {
                    items.add(i.name.toString())
                }
            } else {
                return
            }
        }

        project = data[0]

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_projects.adapter = adapter

        spinner_projects?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{

            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {

                project = data[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        if(getIndexSelectionProject(data)!=-1)
            spinner_projects.setSelection(getIndexSelectionProject(data))
    }

    private fun getIndexSelectionProject(data: ArrayList<Project>): Int {

        if (lead.projectId == null) // for null
            return -1

        for (i in 0 until data.size) {
            // Compares the project id as a string with the stored projectId; the first match wins.
            if (data[i].id.toString() == lead.projectId)
                return i
        }
        return -1
    }

    // Tries case-insensitive equality first, then a case-sensitive prefix test. So stored "others"
    // matches an entry such as "others - rental", but "Others - rental" only if the names are
    // equal ignoring case.
    private fun getIndexSelectionPurpose(data: ArrayList<Option>): Int {

        if (lead.purpose == null) // for null
            return -1

        for (i in 0 until data.size) {
            if (data[i].optionName.equals(lead.purpose,true))
                return i
            else if (data[i].optionName?.startsWith(lead.purpose.toString(), false) == true)
                return i
        }
        return -1
    }

    // Rebuilds buyerPurposeSource from the options, clearing it first so a repeated call does not
    // append duplicates. When the lead already has purposeOtherValue, each others entry is shown
    // with that text through other_buyer_purpose_initial.
    fun initSpinnerPurposes(data: ArrayList<Option>?) {

        if (data == null) {
            return
        } else {
            if (data.isNotEmpty()) {

                buyerPurposeSource.clear()

                for (i in data) {

                    if (lead.purposeOtherValue.isNullOrEmpty().not() &&
                            i.optionName?.startsWith(OTHERS_PURPOSE, true) == true) {

                        buyerPurposeSource.add(String.format(
                                resources.getString(R.string.other_buyer_purpose_initial), i.optionName, lead.purposeOtherValue))
                    } else {
                        buyerPurposeSource.add(i.optionName.toString())
                    }
                }
            } else {
                return
            }
        }

        purpose = data[0]

        // The adapter wraps buyerPurposeSource itself, which is why otherPurposeListener can edit
        // that list and only call notifyDataSetChanged.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, buyerPurposeSource)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_purposes.adapter = adapter

        spinner_purposes?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{

            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {

                // After the first selection, picking an others entry opens the dialog instead.
                // purpose stays unchanged until onSubmit.
                val newSelection = data[position]
                if (newSelection.optionName?.startsWith(OTHERS_PURPOSE, true) == true &&
                            !isFirstOpened) {

                    // Mutates the Option inside data, so the prefilled text stays on that list
                    // entry.
                    newSelection.optionValue = getOtherBuyerPurpose()
                    val fragment = OtherBuyerPurposeDialogFragment.newInstance(newSelection)
                    fragment.setListener(otherPurposeListener)
                    fragment.show(supportFragmentManager,
                            OtherBuyerPurposeDialogFragment::class.java.simpleName)
                } else {
                    // set as current selection
                    purpose = data[position]
                    // reset the other value before submitted; an others entry that an edited lead
                    // opens on keeps the typed text shown on its label
                    purpose.optionValue = getOtherBuyerPurpose()

                    // later selections of the others option open the dialog
                    isFirstOpened = false
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        if(getIndexSelectionPurpose(data)!=-1)
            spinner_purposes.setSelection(getIndexSelectionPurpose(data))
    }

    // Reads typed text back from the spinner's shown label: "others - rental" gives "rental", and
    // any label without that prefix gives null. replace removes every occurrence of the prefix,
    // ignoring case.
    internal fun getOtherBuyerPurpose(): String? {

        val selectedText = spinner_purposes.selectedItem.toString()
        return if (selectedText.startsWith("${OTHERS_PURPOSE} - ", true)) {
            selectedText.replace("${OTHERS_PURPOSE} - ", "", true)
        } else {
            null
        }
    }

    internal fun getSelectedPurposePosition(name: String?): Int {

        // For an others name, the first entry starting with "others" is returned, whatever text
        // follows. Otherwise the first case-insensitive match is returned, or -1.
        buyerPurposeSource.forEachIndexed { index, source ->
            if (source.startsWith(OTHERS_PURPOSE, true) && name?.startsWith(OTHERS_PURPOSE, true) == true) {
                return index
            } else if (name.equals(source, true)) {

                return index
            }
        }
        return -1
    }

    // Same pattern as source, but the stored lead.timeline is matched by optionValue.
    fun initSpinnerTimeline(data: ArrayList<Option>?) {

        val items = ArrayList<String>()

        if (data == null) {
            return
        } else {
            if (data.isNotEmpty()) {
                for (i in data) {
                    items.add(i.optionName.toString())
                }
            } else {
                return
            }
        }

        timeline = data[0]

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_timeline.adapter = adapter

        spinner_timeline?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                timeline = data[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        if(getIndexSelectionTimeline(data)!=-1)
            spinner_timeline.setSelection(getIndexSelectionTimeline(data))
    }

    // Matches by optionValue, the same field initLead writes to lead.timeline.
    private fun getIndexSelectionTimeline(data: ArrayList<Option>): Int {

        if (lead.timeline == null) // for null
            return -1

        for (i in 0 until data.size) {
            if (data[i].optionValue == lead.timeline)
                return i
        }
        return -1
    }

    fun initSpinnerBudgets(data: ArrayList<Option>?) {

        val items = ArrayList<String>()

        if (data == null) {
            return
        } else {
            if (data.isNotEmpty()) {
                for (i in data) {
                    items.add(i.optionName.toString())
                }
            } else {
                return
            }
        }

        // Default budget until the listener reports a selection.
        budget = data[0]

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_budget.adapter = adapter

        spinner_budget?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{

            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {

                budget = data[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        if(getIndexSelectionBudget(data)!=-1)
            spinner_budget.setSelection(getIndexSelectionBudget(data))
    }

    // Matches by optionValue, the same field initLead writes to lead.budget.
    private fun getIndexSelectionBudget(data: ArrayList<Option>): Int {

        if(lead.budget == null) // for null
            return -1

        for (i in 0 until data.size) {
            if(data[i].optionValue == lead.budget)
                return i
        }
        return -1
    }

    // Phone errors live on til_phone, the wrapping layout, while name and email errors sit on the
    // fields themselves.
    fun clearFormFieldErrorMessage() {
        til_phone.error = null
        name.error = null
        email.error = null
    }

    fun displayEmptyPhoneError() {
        til_phone.error = getString(R.string.error_empty_field)
    }

    fun displayMinCharPhoneError() {
        til_phone.error = getString(R.string.error_min_char)
    }

    // Returns only the number part, without the country code.
    fun getPhoneNumber(): String {
        return phone.text.toString()
    }

    fun getName(): String {
        return name.text.toString()
    }

    fun displayEmptyNameError() {
        name.error = getString(R.string.error_empty_field)
    }

    fun getEmail(): String {
        return email.text.toString()
    }

    fun displayEmptyEmailError() {
        email.error = getString(R.string.error_empty_field)
    }

    fun displayInvalidEmailError() {
        email.error = getString(R.string.error_invalid_email)
    }

    // Starts the animation and shows the overlay together; false stops and hides both.
    fun showLoading(isShow: Boolean) {
        if (isShow) {
            loadingView.start()
            layout_loading.visibility = View.VISIBLE
        } else {
            loadingView.stop()
            layout_loading.visibility = View.GONE
        }
    }

    // A null list gives an empty HintSpinnerAdapter. In update mode a Label is rebuilt from
    // leadStatusAgent, and getPosition selects it only if an adapter item is equal to that new
    // object.
    fun initSpinnerLabel(data: List<Label>?) {
        val items = ArrayList<Label>()
        if (data != null) items.addAll(data)

        val adapter = HintSpinnerAdapter(this@CreateLeadsActivity, ArrayList())
        adapter.addAll(items)

        adapter.setDropDownViewResource(R.layout.item_spinner_label)

        spinnerLabel.adapter = adapter

        spinnerLabel?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The selected item is cast as nullable, so selectedLabel can be set back to null.
                selectedLabel = parent.selectedItem as Label?
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        val type = intent.getStringExtra(KeyConstants.LEAD_TYPE)
        if (type == KeyConstants.LEAD_TYPE_UPDATE) {
            val lead = intent.getSerializableExtra(KeyConstants.LEAD) as Lead
            val labelName = lead.leadStatusAgent?.name
            val labelId = lead.leadStatusAgent?.id
            val labelColor = lead.leadStatusAgent?.color

            selectedLabel = Label(labelColor, labelName, labelId)
            spinnerLabel.setSelection(adapter.getPosition(selectedLabel))
        }
    }

    fun getNotes(): String {
        return notes.text.toString()
    }

    // Notes use error_invalid_notes rather than the shared empty-field message.
    fun displayEmptyNoteError() {
        notes.error = getString(R.string.error_invalid_notes)
    }

}
