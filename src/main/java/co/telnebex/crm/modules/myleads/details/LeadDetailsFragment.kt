/*
 * Shows the fields of one lead inside LeadDetailsActivity and reloads them from the server each
 * time the fragment resumes, so changes made in the update or create screens appear on return.
 * Loading goes through a LeadDetailsController built with this fragment, which calls back into
 * showLoading, initLead and showToastMessage on the main thread. Each callback first checks
 * isAdded, because a response can arrive after the fragment has left its activity, and requireView
 * would then throw.
 */
package co.telnebex.crm.modules.myleads.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG

import androidx.fragment.app.Fragment

import co.telnebex.crm.R
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.modules.createleads.CreateLeadsActivity
import co.telnebex.crm.modules.myleads.updateleadstatus.UpdateLeadsActivity

import com.github.loadingview.LoadingView

class LeadDetailsFragment(private val givenLead: Lead? = null) : Fragment() {
  // Android re-creates a fragment without arguments; it then shows its host's lead.
  val lead: Lead get() = givenLead ?: (activity as LeadDetailsActivity).lead

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View =
    inflater.inflate(R.layout.fragment_lead_details, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireView().findViewById<Button>(R.id.btn_update_status).setOnClickListener {
      // Status updates start with the host activity's lead, while editing uses lead, which prefers
      // the one given to the constructor.
      UpdateLeadsActivity.start(activity, (activity as LeadDetailsActivity).lead)
    }
    requireView().findViewById<Button>(R.id.btn_edit_lead).setOnClickListener {
      CreateLeadsActivity.start(context, KeyConstants.LEAD_TYPE_UPDATE, lead)
    }
  }

  override fun onResume() {
    super.onResume()
    getLeadDetails()
  }

  private fun getLeadDetails() {
    LeadDetailsController(this).getLeadById(lead.id)
  }

  /**
   * Fills the text fields, then hands the lead to the activity for its follow-up and viewing
   * views.
   */
  fun initLead(lead: Lead) {
    if (!isAdded)
      return

    requireView().findViewById<TextView>(R.id.listing_detail).text = lead.projectName
    requireView().findViewById<TextView>(R.id.buyer_purpose).text = lead.purpose
    requireView().findViewById<TextView>(R.id.timeline).text = lead.timeline
    requireView().findViewById<TextView>(R.id.budget).text = lead.budget
    requireView().findViewById<TextView>(R.id.notes).text = lead.notes
    requireView().findViewById<TextView>(R.id.lead_source).text = lead.leadSource
    requireView().findViewById<TextView>(R.id.tvVisitDate).text = lead.siteVisitTime

    (activity as LeadDetailsActivity).setScheduleFollowUpViewing(lead)
  }

  /**
   * Passing true starts the spinner and hides the details container; passing false reverses both.
   */
  fun showLoading(isShow: Boolean) {
    if (!isAdded) {
      return
    }

    if (isShow) {
      requireView().findViewById<LoadingView>(R.id.loadingView).start()
      requireView().findViewById<View>(R.id.loading).visibility = VISIBLE
      requireView().findViewById<View>(R.id.lead_details).visibility = GONE
    } else {
      requireView().findViewById<LoadingView>(R.id.loadingView).stop()
      requireView().findViewById<View>(R.id.loading).visibility = GONE
      requireView().findViewById<View>(R.id.lead_details).visibility = VISIBLE
    }
  }

  fun showToastMessage(message: String) {
    if (!isAdded) {
      return
    }

    Toast.makeText(context, message, LENGTH_LONG).show()
  }

}
