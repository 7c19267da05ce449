/*
 * A screen where the user picks a new status for a lead and is then routed to the follow-up screen
 * for that status. onCreate reads the Lead from the intent, wires the save button, and then asks
 * UpdateLeadStatusController to load the statuses. The controller calls back into showLoading,
 * initLeadStatus and showToastMessage. Tapping a row stores leadStatus; the save handler then
 * validates that choice and chooses a target screen by its actionType. Each follow-up screen is
 * started for a result, and its outcome closes this screen.
 */
package co.telnebex.crm.modules.myleads.updateleadstatus

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager

import co.telnebex.crm.R
import co.telnebex.crm.constants.Constants
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.LeadStatus
import co.telnebex.crm.modules.base.BaseActivity
import co.telnebex.crm.modules.myleads.details.actionlogs.create.CreateLogActivity
import co.telnebex.crm.modules.myleads.details.close.CloseLeadActivity

import kotlinx.android.synthetic.main.activity_update_leads.*

import java.util.ArrayList

class UpdateLeadsActivity : BaseActivity() {

    /**
     * Stays null if the intent carries no LEAD extra, and is forwarded unchanged to the follow-up
     * screens.
     */
    var lead: Lead? = null
    /**
     * The row the user last picked, null until one is tapped; the save handler checks it before
     * routing.
     */
    var leadStatus: LeadStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_leads)

        if (intent.getSerializableExtra(KeyConstants.LEAD) != null) {
            lead = intent.getSerializableExtra(KeyConstants.LEAD) as Lead
        }

        initActionBar(toolbar, getString(R.string.update_lead_status))
        btn_save.setOnClickListener {
            // Two guards run in order: no status picked, then a status with a null or empty
            // actionName. Only a status that passes both is routed. For example, actionType 2 goes
            // to CreateLogActivity with ACTION_DROP, 3 goes there with ACTION_FINISH_VIEWING, 1
            // goes to CloseLeadActivity, and any other value, including null, opens a plain
            // CreateLogActivity.
            if (leadStatus == null) {
                showToastMessage(getString(R.string.please_choose_status))
            } else if (leadStatus?.actionName.isNullOrEmpty()) {
                showToastMessage(resources.getString(R.string.type_reason_first))
            } else {
                when {
                    leadStatus?.actionType == 1 -> nextCloseLead()
                    leadStatus?.actionType == 2 -> nextDropLead()
                    leadStatus?.actionType == 3 -> nextViewingLead()
                    else -> nextCreateLog()
                }
            }
        }


        // Runs after setContentView, so the controller's callbacks find the loading views and the
        // list already inflated.
        getLeadStatusLog()
    }

    private fun nextDropLead() {
        val intent = Intent(this, CreateLogActivity::class.java)
        intent.putExtra(KeyConstants.LEAD, lead)
        intent.putExtra(KeyConstants.LEAD_STATUS, leadStatus)
        intent.putExtra(KeyConstants.ACTION_ID, Constants.ACTION_DROP)
        startActivityForResult(intent, 99)
    }

    private fun nextViewingLead() {
        val intent = Intent(this, CreateLogActivity::class.java)
        intent.putExtra(KeyConstants.LEAD, lead)
        intent.putExtra(KeyConstants.LEAD_STATUS, leadStatus)
        intent.putExtra(KeyConstants.ACTION_ID, Constants.ACTION_FINISH_VIEWING)
        startActivityForResult(intent, 99)
    }

    /**
     * Routes on resultCode alone. RESULT_OK is passed on to this screen's caller with an empty
     * Intent before finishing; RESULT_CANCELED finishes without setting a result. Any other code
     * leaves the screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (resultCode) {
            Activity.RESULT_OK -> {
                setResult(Activity.RESULT_OK, Intent())
                finish()
            }
            Activity.RESULT_CANCELED -> {
                finish()
            }
        }
    }

    /**
     * Unlike the drop and viewing routes, this one sends no ACTION_ID extra.
     */
    private fun nextCreateLog() {
        val intent = Intent(this, CreateLogActivity::class.java)
        intent.putExtra(KeyConstants.LEAD, lead)
        intent.putExtra(KeyConstants.LEAD_STATUS, leadStatus)
        startActivityForResult(intent, 99)
    }

    private fun nextCloseLead() {
        val intent = Intent(this, CloseLeadActivity::class.java)
        intent.putExtra(KeyConstants.LEAD, lead)
        intent.putExtra(KeyConstants.LEAD_STATUS, leadStatus)
        startActivityForResult(intent, 99)
    }

    private fun saveLeadStatus() {
        val controller = UpdateLeadStatusController(this)
        controller.saveLeadStatus(lead, leadStatus)
    }

    private fun getLeadStatusLog() {
        val controller = UpdateLeadStatusController(this)
        controller.getLeadStatusLog()
    }

    /**
     * Starts or stops the animation together with the overlay's visibility, so the two never
     * disagree.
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

    /**
     * Sets a fresh layout manager and adapter on each call. The adapter's click lambda forwards
     * the tapped item to setCheckedLeadStatus.
     */
    fun initLeadStatus(data: ArrayList<LeadStatus>) {
        recycler_status.layoutManager = LinearLayoutManager(this)
        recycler_status.adapter = LeadStatusAdapter(data, this) { item ->
            setCheckedLeadStatus(item)
        }
    }

    /**
     * Records the choice that the save handler reads and makes the save button visible.
     */
    fun setCheckedLeadStatus(item: LeadStatus) {
        this.leadStatus = item
        btn_save.visibility = View.VISIBLE
    }

    companion object {
        private const val INTENT_CODE = 10

        /**
         * Returns without starting anything when context is null. The screen is launched for a
         * result with request code 10, so the caller receives the RESULT_OK relayed from
         * onActivityResult.
         */
        fun start(context: FragmentActivity?, lead: Lead) {
            val intent = Intent(context ?: return, UpdateLeadsActivity::class.java)
            intent.putExtra(KeyConstants.LEAD, lead)
            context?.startActivityForResult(intent, INTENT_CODE)
        }
    }
}
