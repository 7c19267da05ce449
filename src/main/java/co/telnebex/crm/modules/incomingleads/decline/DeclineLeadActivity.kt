/*
 * Lets the user pick a decline reason for a lead and submit it together with free-text detail.
 * onCreate reads the lead and the action id from the intent, then asks DeclineLeadController for
 * the reason list. That list comes back through initSpinnerReason, which fills the spinner.
 * Submitting sends the selected label, the other_reason text and actionId through the controller.
 * The controller's result reaches handleFinishUpdateLead, and the controller calls showLoading
 * around its requests.
 */
package co.telnebex.crm.modules.incomingleads.decline

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import co.telnebex.crm.R
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.Reason
import co.telnebex.crm.modules.base.BaseActivity
import kotlinx.android.synthetic.main.activity_decline_lead.*

class DeclineLeadActivity : BaseActivity() {
    lateinit var lead: Lead
    // reasonPosition stays -1 until reasons load, and that blocks submission. actionId is -99 when
    // no ACTION_ID extra was given, which matches the fallback used in onCreate.
    private var reasonPosition = -1
    var actionId = -99

    private lateinit var categories: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_decline_lead)

        btn_submit.setOnClickListener { submitDecline() }

        // lead and actionId are read only when a LEAD extra is present, as the three-argument
        // start supplies.
        if (intent.getSerializableExtra(KeyConstants.LEAD) != null) {
            lead = intent.getSerializableExtra(KeyConstants.LEAD) as Lead
            actionId = intent.getIntExtra(KeyConstants.ACTION_ID, -99)
        }

        getDeclineReasons()
    }

    private fun getDeclineReasons() {
        // Inside apply the controller is the innermost receiver, so this calls
        // DeclineLeadController.getDeclineReasons, not this activity's own method.
        DeclineLeadController(this).apply {
            getDeclineReasons()
        }
    }

    private fun submitDecline() {
        // A value of -1 means the reason list never loaded or came back empty, so a tap does
        // nothing.
        if (reasonPosition == -1) return
        DeclineLeadController(this).apply {
            // The reason is sent as the spinner's label text, not as an id.
            declineLead(lead.id, categories[reasonPosition], other_reason.text.toString(), actionId)
        }
    }

    fun initSpinnerReason(data: ArrayList<Reason>?) {
        // categories is reset before the null and empty checks, so it is always initialized once
        // this runs; reasonPosition keeps its previous value in those cases.
        categories = ArrayList()
        if (data == null) return
        if (data.isEmpty()) return

        data.forEach {
            // The string template turns a null actionName into the text "null".
            categories.add("${it.actionName}")
        }

        // Selects the first reason up front, so submitting works even if the listener never fires.
        reasonPosition = 0

        val dataAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, categories)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_reason.adapter = dataAdapter
        spinner_reason?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                // i indexes categories directly because the adapter is built from that same list.
                reasonPosition = i
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
    }

    // Only a true status closes the screen; on false the user stays and can pick a reason and
    // submit again.
    fun handleFinishUpdateLead(status: Boolean) {
        if (status) {
            finish()
            showToastMessage(getString(R.string.decline_lead_succeed))
        } else {
            showToastMessage(getString(R.string.decline_lead_failed))
        }
    }

    fun showLoading(isShow: Boolean) {
        if (isShow) {
            loadingView.start()
            layout_loading.visibility = View.VISIBLE
        } else {
            loadingView.stop()
            layout_loading.visibility = View.GONE
        }
    }

    // Back navigation is disabled on this screen.
    override fun onBackPressed() {

    }

    companion object {
        /**
         * Passes no extras, so onCreate leaves lead unset and actionId at -99.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, DeclineLeadActivity::class.java))
        }

        fun start(context: Context, lead: Lead, actionId: Int) {
            val intent = Intent(context, DeclineLeadActivity::class.java)
            intent.putExtra(KeyConstants.ACTION_ID, actionId)
            intent.putExtra(KeyConstants.LEAD, lead)
            context.startActivity(intent)
        }
    }
}
