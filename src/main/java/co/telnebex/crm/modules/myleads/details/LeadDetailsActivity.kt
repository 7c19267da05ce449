/*
 * Shows one lead, with a header, a status, follow-up and viewing sections, a tag, and a two-page
 * pager of details and action logs. The lead comes either directly as a serialized Lead extra,
 * which fills the screen at once, or as an id that LeadDetailsController fetches. Edit, return and
 * delete are offered from a popup menu, each deferring to another screen, a dialog or a
 * controller. Follow-up and site-visit logs start from a floating menu. showLoading,
 * setScheduleFollowUpViewing, handleSuccessReturn and refreshData are public entry points for
 * updating the screen from outside.
 */
package co.telnebex.crm.modules.myleads.details

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import co.telnebex.crm.R
import co.telnebex.crm.constants.Constants
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.LeadStatus
import co.telnebex.crm.data.model.response.Label
import co.telnebex.crm.modules.base.BaseActionLeadActivity
import co.telnebex.crm.modules.createleads.CreateLeadsActivity
import co.telnebex.crm.modules.myleads.details.actionlogs.create.CreateLogActivity
import co.telnebex.crm.modules.myleads.details.delete.DeleteLeadConfirmationDialogFragment
import co.telnebex.crm.modules.myleads.dialogs.label.UpdateTagDialogFragment

import kotlinx.android.synthetic.main.activity_lead_details.*

class LeadDetailsActivity : BaseActionLeadActivity(), PopupMenu.OnMenuItemClickListener {

  // Created in onCreate; the label and delete listeners below call it, so they must not fire
  // before onCreate has run.
  private lateinit var controller: LeadDetailsController

  // There are three entry points: one with no extras, one with a serialized Lead and one with only
  // the lead id; onCreate acts on whichever extra is present.
  companion object {
    fun start(context: Context) {
      Intent(context, LeadDetailsActivity::class.java).also {
        context.startActivity(it)
      }
    }

    fun start(context: Context, lead: Lead) {
      Intent(context, LeadDetailsActivity::class.java).apply {
        this.putExtra(KeyConstants.LEAD, lead)
        context.startActivity(this)
      }
    }

    fun start(context: Context, leadId: String) {
      Intent(context, LeadDetailsActivity::class.java).apply {
        this.putExtra(KeyConstants.LEAD_ID, leadId)
        context.startActivity(this)
      }
    }
  }

  // Updates the label of the lead currently shown with whatever label the tag dialog reports as
  // clicked.
  private val labelListener = object : UpdateTagDialogFragment.OnItemClickListener {
    override fun onItemClick(label: Label) {
      controller.updateLabel(lead.id, label)
    }
  }

  // Passes the id handed back by the confirmation dialog to the controller, not this.lead.id.
  private val deleteListener =
          object : DeleteLeadConfirmationDialogFragment.DeleteConfirmationListener {
            override fun onConfirmed(id: String?) {
              controller.deleteLead(id)
            }
          }

  // Every click is reported as handled by returning true, including items that match none of the
  // cases below.
  override fun onMenuItemClick(item: MenuItem?): Boolean {
    when (item?.itemId) {
      R.id.edit_lead -> {
        goToEditLead()
      }
      R.id.return_lead -> {
        showReturnLeadDialog()
      }
      R.id.deleteLead -> {
        // The dialog gets the lead id up front, and the listener is attached before show, so the
        // confirmation reaches deleteListener.
        val fragment = DeleteLeadConfirmationDialogFragment.newInstance(lead.id)
        fragment.setListener(deleteListener)
        fragment.show(supportFragmentManager,
                DeleteLeadConfirmationDialogFragment::class.java.simpleName)
      }
    }

    return true
  }

  private fun showReturnLeadDialog() {
    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
    builder.setTitle(getString(R.string.return_lead))
    builder.setMessage(getString(R.string.message_return_lead_confirmation))
    builder.setCancelable(true)
    // Builds a fresh LeadDetailsMenuController for each confirmation to return the lead; Cancel
    // only dismisses the dialog.
    builder.setPositiveButton("OK", { _: DialogInterface, _: Int ->
      LeadDetailsMenuController(this).returnLead(lead.id)
    })
    builder.setNegativeButton("Cancel", { dialog, _ -> dialog.cancel() })
    val dialog: AlertDialog = builder.create()
    dialog.show()
  }

  private fun goToEditLead() {
    CreateLeadsActivity.Companion.start(this, KeyConstants.LEAD_TYPE_UPDATE, lead)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_lead_details)
    controller = LeadDetailsController(activity = this)

    // Both extras are checked independently: with a Lead the screen fills at once, and with an id
    // the lead is fetched through the controller; if both are set, both steps run.
    if (intent.getSerializableExtra(KeyConstants.LEAD) != null) {
      initLead(intent.getSerializableExtra(KeyConstants.LEAD) as Lead)
    }

    if (intent.getStringExtra(KeyConstants.LEAD_ID) != null) {
      getLeadDetails(intent.getStringExtra(KeyConstants.LEAD_ID))
    }

    // Toggles the floating menu on the isFABOpen flag; tapping the overlay always closes it.
    fab_actions.setOnClickListener {
      if (!isFABOpen) {
        showFABMenu()
      } else {
        closeFABMenu()
      }
    }

    // The floating buttons and their text labels start the same two actions.
    fab_follow_up.setOnClickListener { actionFollowUp() }

    fabSiteVisit.setOnClickListener { actionSiteVisit() }

    follow_up.setOnClickListener { actionFollowUp() }

    tvSiteVisit.setOnClickListener { actionSiteVisit() }

    layout_overlay.setOnClickListener { closeFABMenu() }

    viewTag.setOnClickListener {
      UpdateTagDialogFragment.newInstance().apply {
        this.setOnItemClickListener(labelListener)
        this.show(supportFragmentManager, UpdateTagDialogFragment::class.java.simpleName)
      }
    }

    // The popup is rebuilt on every tap, and the delete entry's title is recolored red across its
    // whole length.
    menu.setOnClickListener {
      val menu = PopupMenu(this, it)
      menu.setOnMenuItemClickListener(this)
      menu.inflate(R.menu.lead_detail_menu)
      val delete = menu.menu.findItem(R.id.deleteLead)
      val s = SpannableString(delete.title.toString())
      s.setSpan(ForegroundColorSpan(ContextCompat.getColor(this,
              R.color.text_red)), 0, s.length, 0)
      delete.title = s
      menu.show()
    }
  }

  private fun actionSiteVisit() {
    closeFABMenu()
    // Site visit and follow-up differ only in the LeadStatus id and the action constant passed to
    // CreateLogActivity; both close the floating menu first and set actionType to 0.
    val leadStatus = LeadStatus()
    leadStatus.id = LeadStatus.ACTION_REASON_VIEWING
    leadStatus.actionType = 0
    CreateLogActivity.start(this, lead, leadStatus, Constants.ACTION_SITE_VISIT)
  }

  private fun actionFollowUp() {
    closeFABMenu()
    val leadStatus = LeadStatus()
    leadStatus.id = LeadStatus.ACTION_REASON_FOLLOW_UP
    leadStatus.actionType = 0
    CreateLogActivity.start(this, lead, leadStatus, Constants.ACTION_FOLLOW_UP)
  }

  private fun getLeadDetails(leadId: String?) {
    // A null id becomes the text "null" through toString instead of failing, so the controller
    // always gets a string.
    controller.getLeadDetailsById(leadId.toString())
  }

  // The header and status are refreshed first. The follow-up and viewing sections show only while
  // the lead has a date or time for them.
  fun setScheduleFollowUpViewing(lead: Lead) {
    this.lead = lead
    this.initLeadStatus(lead.status)
    this.initLeadHeader()

    if (lead.followUpDate != null || lead.followUpTime != null) {
      layout_follow_up.visibility = View.VISIBLE
      layout_follow_up.findViewById<TextView>(R.id.date).text = lead.followUpDate
      layout_follow_up.findViewById<TextView>(R.id.time).text = lead.followUpTime
    } else layout_follow_up.visibility = View.GONE

    if (lead.viewingDate != null || lead.viewingTime != null) {
      layout_viewing.visibility = View.VISIBLE
      layout_viewing.findViewById<TextView>(R.id.date).text = lead.viewingDate
      layout_viewing.findViewById<TextView>(R.id.time).text = lead.viewingTime
    } else layout_viewing.visibility = View.GONE
  }

  // Unlike setScheduleFollowUpViewing, this also rebuilds the pager and the tag, so each call
  // makes a new adapter holding the given lead.
  override fun initLead(lead: Lead) {
    this.lead = lead
    initLeadHeader()
    initLeadStatus(lead.status)
    this.initViewPager(lead)
    this.initAction()
    this.initTag(lead.leadStatusAgent)
  }

  private fun initLeadHeader() {
    // The name line is hidden; the name appears through the initial view and the toolbar title
    // instead.
    lead_profile.findViewById<TextView>(R.id.name).visibility =
            View.GONE
    lead_profile.findViewById<TextView>(R.id.phone).text = this.lead.telephone
    lead_profile.findViewById<TextView>(R.id.email).text = this.lead.email
    initInitialView(this.lead.name)
    initActionBar(findViewById<Toolbar>(R.id.whiteToolbar), this.lead.name)
  }

  private fun initViewPager(lead: Lead) {
    view_pager_lead_detail.adapter =
            LeadDetailPagerAdapter(supportFragmentManager, this, lead)
    // A limit of 2 keeps both pages alive, since the adapter has only two.
    view_pager_lead_detail.offscreenPageLimit = 2
    tab_layout_lead_detail.setViewPager(view_pager_lead_detail)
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

  // Closes the screen without refreshing anything first.
  fun handleSuccessReturn() {
    finish()
  }

  // Until a lead has loaded, its id is empty, so the id the screen was opened with is used.
  fun refreshData() {getLeadDetails(this.lead.id.ifEmpty { intent.getStringExtra(KeyConstants.LEAD_ID) })}

  // Reloads on every resume, including the first one right after onCreate, so a screen opened with
  // a Lead also fetches it again by its id.
  override fun onResume() {
    super.onResume()
    refreshData()
  }

}
