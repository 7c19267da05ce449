/*
 * Shows one lead's profile, either fetched from the server by id or restored from local storage,
 * behind a floating action menu whose message, WhatsApp and call buttons slide up when opened.
 * With a lead id, the screen starts in a cleared task and hands the id to LeadProfileController,
 * which toggles showLoading and then calls initLead and saveLead on success. saveLead stores the
 * lead together with this screen's class name as the last activity. onBackPressed reads that name
 * back and returns to MainActivity only when it names MainActivity; otherwise it shows a toast
 * asking the user to act first.
 */
package co.telnebex.crm.modules.incomingleads.leadprofile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import co.telnebex.crm.R
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.modules.base.BaseActionLeadActivity
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.utils.gone
import co.telnebex.crm.utils.invisible

import com.github.loadingview.LoadingView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class LeadProfileActivity : BaseActionLeadActivity() {

    companion object {
        /**
         * Without an id extra, onCreate falls back to the lead kept by LocalData.getLead().
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, LeadProfileActivity::class.java))
        }

        /**
         * NEW_TASK with CLEAR_TASK discards the existing back stack, so this screen becomes the
         * only activity in its task and can be opened from any Context.
         */
        fun start(context: Context, leadId: String) {
            context.startActivity(Intent(context, LeadProfileActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra(KeyConstants.LEAD_ID, leadId)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lead_profile)

        isFromLeadProfile = true
        val toolbar: Toolbar = findViewById(R.id.whiteToolbar)
        initActionBar(toolbar, getString(R.string.lead_details))

        val fabActions: FloatingActionButton = findViewById(R.id.fab_actions)
        // isFABOpen is kept by the base class, so this click toggles between showFABMenu here and
        // the inherited closeFABMenu.
        fabActions.setOnClickListener {
            if (!isFABOpen) {
                showFABMenu()
            } else {
                closeFABMenu()
            }
        }

        // The follow-up and site-visit actions are hidden on this screen.
        val followUpButton: TextView = findViewById(R.id.follow_up)
        followUpButton.visibility = View.GONE

        val tvSiteVisit: TextView = findViewById(R.id.tvSiteVisit)
        tvSiteVisit.visibility = View.GONE

        val layoutOverlay: FrameLayout = findViewById(R.id.layout_overlay)
        // Tapping the dim overlay behind the open menu closes it.
        layoutOverlay.setOnClickListener { closeFABMenu() }
        // An id extra wins: the lead loads asynchronously and the views fill in when the response
        // arrives, while without one the stored lead is shown at once.
        if (intent.getStringExtra(KeyConstants.LEAD_ID) != null) {
            getLeadById(intent.getStringExtra(KeyConstants.LEAD_ID)!!)
        } else {
            lead = LocalData.getLead()
            initLead(lead)
        }
        val status: TextView = findViewById(R.id.status)
        status.gone()
        val menu: ImageView = findViewById(R.id.menu)
        menu.gone()
        // invisible rather than gone, so the tag row still takes up its space in the layout.
        val viewTag: LinearLayout = findViewById(R.id.viewTag)
        viewTag.invisible()
    }

    /**
     * Each label moves up by the same distance as its button (55, 105, 155 dimensions), which
     * keeps every label level with its button as the three stack above the main FAB.
     */
    override fun showFABMenu() {
        isFABOpen = true
        val layoutOverlay: FrameLayout = findViewById(R.id.layout_overlay)
        layoutOverlay.visibility = View.VISIBLE
        val fabActions: FloatingActionButton = findViewById(R.id.fab_actions)
        fabActions.setImageResource(R.drawable.ic_close_white)
        val message: TextView = findViewById(R.id.message)
        message.visibility = View.VISIBLE
        val whatsapp: TextView = findViewById(R.id.whatsapp)
        whatsapp.visibility = View.VISIBLE
        val tvCall: TextView = findViewById(R.id.call)
        tvCall.visibility = View.VISIBLE
        val fabMessage: FloatingActionButton = findViewById(R.id.fab_message)
        fabMessage.animate().translationY(-resources.getDimension(R.dimen.standard_55))
        val fabWhatsapp: FloatingActionButton = findViewById(R.id.fab_whatsapp)
        fabWhatsapp.animate().translationY(-resources.getDimension(R.dimen.standard_105))
        val fabCall: FloatingActionButton = findViewById(R.id.fab_call)
        fabCall.animate().translationY(-resources.getDimension(R.dimen.standard_155))
        val messageLabel: TextView = findViewById(R.id.message)
        messageLabel.animate().translationY(-resources.getDimension(R.dimen.standard_55))
        val whatsappLabel: TextView = findViewById(R.id.whatsapp)
        whatsappLabel.animate().translationY(-resources.getDimension(R.dimen.standard_105))
        val call: TextView = findViewById(R.id.call)
        call.animate().translationY(-resources.getDimension(R.dimen.standard_155))
    }

    /**
     * The tag view stays off here, in line with the hidden viewTag row.
     */
    override fun isVisibleTag(): Boolean = false

    private fun getLeadById(leadId: String) {
        LeadProfileController(this).getLeadById(leadId)
    }

    /**
     * Swaps the loading spinner with both lead layouts: true hides the lead content while the
     * request runs, and false brings it back.
     */
    fun showLoading(isShow: Boolean) {
        if (isShow) {
            val loadingView: LoadingView = findViewById(R.id.loadingView)
            loadingView.start()
            val layoutLoading: RelativeLayout = findViewById(R.id.layout_loading)
            layoutLoading.visibility = View.VISIBLE
            val layoutLead: View = findViewById(R.id.layout_lead_details)
            layoutLead.visibility = View.GONE
            val layoutProfile: View = findViewById(R.id.layout_lead_profile)
            layoutProfile.visibility = View.GONE
        } else {
            val loadingView: LoadingView = findViewById(R.id.loadingView)
            loadingView.stop()
            val layoutLoading: RelativeLayout = findViewById(R.id.layout_loading)
            layoutLoading.visibility = View.GONE
            val layoutLead: View = findViewById(R.id.layout_lead_details)
            layoutLead.visibility = View.VISIBLE
            val layoutProfile: View = findViewById(R.id.layout_lead_profile)
            layoutProfile.visibility = View.VISIBLE
        }
    }

    /**
     * The name stored here is the value that onBackPressed later compares against MainActivity.
     */
    private fun setLastActivity() {
        LocalData.saveLastActivity(LeadProfileActivity::class.java.name)
        LocalData.saveLead(lead)
    }

    override fun onBackPressed() {
        val lastActivity = LocalData.getLastActivity()
        // Back goes to MainActivity only when the stored last activity is MainActivity; a null or
        // any other name only shows a toast.
        if (lastActivity != null && lastActivity == MainActivity::class.java.name) {
            MainActivity.start(this)
        } else {
            showToastMessage(getString(R.string.please_do_action))
        }
    }

    fun saveLead(aLead: Lead) {
        lead = aLead
        setLastActivity()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar home arrow follows the same rule as the back button, and super is still
            // called afterwards.
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any screen this one launched that returns RESULT_OK sends the user to MainActivity,
        // whatever the request code.
        if (resultCode == Activity.RESULT_OK)
            MainActivity.start(this)
    }
}
