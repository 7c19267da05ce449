/*
 * Base activity for lead screens: it shows one lead's details, a floating menu of contact actions,
 * and, when the external app returns, opens the log-creation screen with the action's start and
 * end times. A subclass calls initLead, which fills the views, tag and status and then wires the
 * click listeners through initAction. Call and SMS clicks go through the parent's permission
 * checks. WhatsApp, openCall and openSMS each collapse the menu, stamp openActionTime, set
 * actionType and start an activity for result. onActivityResult stamps closeActionTime, passes the
 * lead to CreateLogActivity if an action is pending, and clears actionType; actionLog reports an
 * action to the server on its own path.
 */
package co.telnebex.crm.modules.base

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import co.telnebex.crm.R
import co.telnebex.crm.common.customviews.CircleInitialsView
import co.telnebex.crm.constants.Constants
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.data.model.response.BaseResponse
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.modules.myleads.details.actionlogs.create.CreateLogActivity
import co.telnebex.crm.rest.ApiClient
import co.telnebex.crm.rest.ApiServices
import co.telnebex.crm.rest.ExceptionHelper
import co.telnebex.crm.utils.DateUtils
import co.telnebex.crm.utils.dp
import co.telnebex.crm.utils.visible
import co.telnebex.crm.utils.gone
import co.telnebex.crm.utils.invisible

import com.google.android.material.floatingactionbutton.FloatingActionButton

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

abstract class BaseActionLeadActivity : BasePermissionRequestActivity() {
    /**
     * Pending action code; -1 means nothing to log. Set by openWhatsapp, openCall and openSMS,
     * then read and reset to -1 in onActivityResult.
     */
    private var actionType = -1
    /**
     * Set to true by showFABMenu and to false by closeFABMenu.
     */
    var isFABOpen = false
    /**
     * Passed unchanged to CreateLogActivity.start when an action is logged.
     */
    var isFromLeadProfile = false
    /**
     * Both times hold DateUtils.getCurrentTimeStamp() as a string and are copied onto lead in
     * onActivityResult.
     */
    var openActionTime = ""
    var closeActionTime = ""
    /**
     * Starts as an empty Lead until initLead replaces it; the call, SMS and WhatsApp actions read
     * telephone from this field.
     */
    var lead: Lead = Lead()

    /**
     * Hook read only by initLeadStatus for the in-progress status; returning false makes viewTag
     * invisible, which keeps its layout space.
     */
    open fun isVisibleTag() = true

    /**
     * Resets every button and label to translation 0, hides the labels and overlay, and restores
     * the closed icon. Each action calls this first, so the menu is collapsed when the user comes
     * back.
     */
    open fun closeFABMenu() {
        isFABOpen = false
        findViewById<FrameLayout>(R.id.layout_overlay).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.fab_follow_up).animate().translationY(0f)
        findViewById<FloatingActionButton>(R.id.fabSiteVisit).animate().translationY(0f)
        findViewById<FloatingActionButton>(R.id.fab_message).animate().translationY(0f)
        findViewById<FloatingActionButton>(R.id.fab_whatsapp).animate().translationY(0f)
        findViewById<FloatingActionButton>(R.id.fab_call).animate().translationY(0f)
        findViewById<TextView>(R.id.follow_up).animate().translationY(0f)
        findViewById<TextView>(R.id.tvSiteVisit).animate().translationY(0f)
        findViewById<TextView>(R.id.message).animate().translationY(0f)
        findViewById<TextView>(R.id.whatsapp).animate().translationY(0f)
        findViewById<TextView>(R.id.call).animate().translationY(0f)
        findViewById<TextView>(R.id.follow_up).visibility= View.INVISIBLE
        findViewById<TextView>(R.id.tvSiteVisit).visibility= View.INVISIBLE
        findViewById<TextView>(R.id.message).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.whatsapp).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.call).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.fab_actions).setImageResource(R.drawable.ic_perm_phone_msg_white)
    }

    /**
     * Stacks the five buttons upward at growing offsets, from standard_55 for follow-up to
     * standard_255 for call. Each label uses the same offset as its button so the two move
     * together. The offsets are negative because a negative translationY moves a view up.
     */
    open fun showFABMenu() {
        isFABOpen = true
        findViewById<FrameLayout>(R.id.layout_overlay).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab_actions).setImageResource(R.drawable.ic_close_white)
        findViewById<TextView>(R.id.follow_up).visibility = View.VISIBLE
        findViewById<TextView>(R.id.message).visibility = View.VISIBLE
        findViewById<TextView>(R.id.whatsapp).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvSiteVisit).visibility= View.VISIBLE
        findViewById<TextView>(R.id.call).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab_follow_up).animate().translationY(-resources.getDimension(R.dimen.standard_55))
        findViewById<FloatingActionButton>(R.id.fabSiteVisit).animate().translationY(-resources.getDimension(R.dimen.standard_105))
        findViewById<FloatingActionButton>(R.id.fab_message).animate().translationY(-resources.getDimension(R.dimen.standard_155))
        findViewById<FloatingActionButton>(R.id.fab_whatsapp).animate().translationY(-resources.getDimension(R.dimen.standard_205))
        findViewById<FloatingActionButton>(R.id.fab_call).animate().translationY(-resources.getDimension(R.dimen.standard_255))
        findViewById<TextView>(R.id.follow_up).animate().translationY(-resources.getDimension(R.dimen.standard_55))
        findViewById<TextView>(R.id.tvSiteVisit).animate().translationY(-resources.getDimension(R.dimen.standard_105))
        findViewById<TextView>(R.id.message).animate().translationY(-resources.getDimension(R.dimen.standard_155))
        findViewById<TextView>(R.id.whatsapp).animate().translationY(-resources.getDimension(R.dimen.standard_205))
        findViewById<TextView>(R.id.call).animate().translationY(-resources.getDimension(R.dimen.standard_255))
    }

    /**
     * Builds a 60dp circle of initials from the name and replaces whatever layout_initial held.
     * Clearing first stops repeated calls from stacking avatars. Any exception is printed and
     * swallowed, which can leave the slot empty.
     */
    open fun initInitialView(name: String) {
        try {
            val initialsView = CircleInitialsView(
                this, ContextCompat.getColor(this, R.color.text_color_pink), 20f,
                ContextCompat.getColor(this, R.color.white), name
            )
            initialsView.layoutParams = ViewGroup.LayoutParams(60.dp, 60.dp)
            findViewById<LinearLayout>(R.id.layout_initial).removeAllViews()
            findViewById<LinearLayout>(R.id.layout_initial).addView(initialsView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the lead before anything else, so the listeners set by initAction at the end, and the
     * actions they start, read this lead.
     */
    open fun initLead(lead: Lead) {
        this.lead = lead
        initInitialView(lead.name)
        findViewById<TextView>(R.id.name).text = lead.name
        findViewById<TextView>(R.id.phone).text = lead.telephone
        findViewById<TextView>(R.id.email).text = lead.email
        initLeadStatus(lead.status)
        findViewById<TextView>(R.id.listing_detail).text = lead.projectName
        findViewById<TextView>(R.id.buyer_purpose).text = lead.purpose
        findViewById<TextView>(R.id.timeline).text = lead.timeline
        findViewById<TextView>(R.id.budget).text = lead.budget
        findViewById<TextView>(R.id.notes).text = lead.notes
        findViewById<TextView>(R.id.lead_source).text = lead.leadSource


        initActionBar(findViewById<Toolbar>(R.id.whiteToolbar), lead.name)

        initTag(lead.leadStatusAgent)

        initAction()
    }


    /**
     * A null statusAgent leaves the tag views untouched. A missing id or an empty color shows the
     * add-label hint at 14sp on a white card with no padding and hides the icon. Otherwise the
     * name is shown at 12sp on the parsed color. Color.parseColor throws IllegalArgumentException
     * on a string it cannot parse, such as one lacking the leading '#'.
     */
    fun initTag(statusAgent: Lead.LeadStatusAgent?) {
        statusAgent?.let {
            if (it.id == null || it.color.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tvTag).hint = resources.getString(R.string.add_label)
                findViewById<TextView>(R.id.tvTag).text = null
                findViewById<TextView>(R.id.tvTag).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                findViewById<CardView>(R.id.cvTag).setCardBackgroundColor(Color.WHITE)
                findViewById<CardView>(R.id.cvTag).setContentPadding(0, 0, 0, 0)
                findViewById<ImageView>(R.id.ivTag).gone()
            } else {
                findViewById<TextView>(R.id.tvTag).text = it.name
                findViewById<TextView>(R.id.tvTag).hint = null
                findViewById<TextView>(R.id.tvTag).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                findViewById<CardView>(R.id.cvTag).setCardBackgroundColor(Color.parseColor(it.color))
                findViewById<CardView>(R.id.cvTag).setContentPadding(8.dp, 4.dp, 8.dp, 4.dp)
                findViewById<ImageView>(R.id.ivTag).visible()
            }

        }

    }

    /**
     * A null status leaves the views unchanged. Otherwise statusId picks a background and label.
     * viewTag is shown for in-progress (subject to isVisibleTag) and for any unrecognised id, for
     * which it is always shown. Won, dropped and viewing leave viewTag as it was. The status
     * lookups use ?. so a layout without R.id.status is tolerated; viewTag has no such guard.
     */
    fun initLeadStatus(leadStatus: Lead.LeadStatus?) {
        leadStatus?.let { 
            var backgroundRes = 0
            when (it.statusId) {
                Lead.LEAD_STATUS_IN_PROGRESS -> {
                    backgroundRes = R.drawable.bg_status_new
                    if (isVisibleTag()) findViewById<LinearLayout>(R.id.viewTag).visible() else findViewById<LinearLayout>(R.id.viewTag).invisible()
                    findViewById<TextView>(R.id.status)?.text = getString(R.string.in_progress)
                }
                Lead.LEAD_STATUS_WON -> {
                    backgroundRes = R.drawable.bg_status_contacted
                    findViewById<TextView>(R.id.status)?.text = getString(R.string.won)
                }
                Lead.LEAD_STATUS_DROPPED -> {
                    backgroundRes = R.drawable.bg_status_dropped
                    findViewById<TextView>(R.id.status)?.text = getString(R.string.dropped)
                }
                Lead.LEAD_STATUS_VIEWING -> {
                    backgroundRes = R.drawable.bg_status_viewing
                    findViewById<TextView>(R.id.status)?.text = getString(R.string.finish_viewing)
                }
                else -> {
                    backgroundRes = R.drawable.bg_status_new
                    findViewById<LinearLayout>(R.id.viewTag).visible()
                    findViewById<TextView>(R.id.status)?.text = getString(R.string.new_)
                }
            }
            // backgroundRes is set in every branch, so the initial 0 is never passed to
            // getDrawable.
            findViewById<TextView>(R.id.status)?.background = ContextCompat.getDrawable(
                this,
                backgroundRes
            )
        }
    }

    /**
     * Each floating button and its label get the same handler. Call and message go through the
     * parent's permission checks; WhatsApp needs no permission and goes straight to openWhatsapp.
     * The lambdas read the lead field at click time, so a later initLead call takes effect without
     * rewiring.
     */
    fun initAction() {
        findViewById<FloatingActionButton>(R.id.fab_call).setOnClickListener { checkCallPermission() }
        findViewById<FloatingActionButton>(R.id.fab_message).setOnClickListener { checkSMSPermission() }
        findViewById<FloatingActionButton>(R.id.fab_whatsapp).setOnClickListener { openWhatsapp(lead) }

        findViewById<TextView>(R.id.call).setOnClickListener { checkCallPermission() }
        findViewById<TextView>(R.id.message).setOnClickListener { checkSMSPermission() }
        findViewById<TextView>(R.id.whatsapp).setOnClickListener { openWhatsapp(lead) }
    }

    /**
     * Chooses the package as follows. If both com.whatsapp and com.whatsapp.w4b are installed, no
     * package is set and the chooser offers both. If only w4b is installed, it is targeted.
     * Otherwise com.whatsapp is tried. If neither is present, getPackageInfo throws
     * NameNotFoundException and a toast is shown instead.
     */
    open fun openWhatsapp(lead: Lead) {
     closeFABMenu()
        openActionTime = DateUtils.getCurrentTimeStamp().toString()
        actionType = Constants.ACTION_WHATSAPP
        var whatsappPackageName: String? = "com.whatsapp"
        val isDualWhatsapp: Boolean = isWhatsappInstalledOrNot("com.whatsapp") && isWhatsappInstalledOrNot("com.whatsapp.w4b")

        if (!isDualWhatsapp) {
            if (!isWhatsappInstalledOrNot("com.whatsapp") && isWhatsappInstalledOrNot("com.whatsapp.w4b")) {
                whatsappPackageName = "com.whatsapp.w4b"
            }
        }

        // The telephone is appended to the send link as stored; the intent opens the link in
        // whichever app it resolves to.
        val url = "https://api.whatsapp.com/send?phone=" + lead.telephone
        try {
            packageManager.getPackageInfo(whatsappPackageName!!, PackageManager.GET_ACTIVITIES)
            val intent = Intent(Intent.ACTION_VIEW)
            if (!isDualWhatsapp) {
                intent.setPackage(whatsappPackageName)
            }
            intent.data = Uri.parse(url)
            // The request code matches actionType, but onActivityResult decides only from
            // actionType.
            startActivityForResult(Intent.createChooser(intent, null), Constants.ACTION_WHATSAPP)
        } catch (e: PackageManager.NameNotFoundException) {
            Toast.makeText(
                this, getString(R.string.whatsapp_not_installed),
                Toast.LENGTH_SHORT
            ).show()
            e.printStackTrace()
        }

    }

    /**
     * Returns true when the package manager finds the package and false on NameNotFoundException.
     */
    private fun isWhatsappInstalledOrNot(appPackageName: String): Boolean {
        val pm = packageManager
        return try {
            pm.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    }

    /**
     * Runs for every request and result code, cancellations included, so returning from an action
     * logs it whatever the outcome. closeActionTime is stamped before the pending check. Resetting
     * actionType afterwards stops a later unrelated result from opening the log screen a second
     * time.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        closeActionTime = DateUtils.getCurrentTimeStamp().toString()

        if (actionType == -1) return

        lead.openActionTime = openActionTime
        lead.closeActionTime = closeActionTime
        CreateLogActivity.start(this,lead,actionType,isFromLeadProfile)
        actionType = -1
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call itself.
     * Uri.fromParts encodes the number as the scheme-specific part of a tel URI.
     */
    override fun openCall() {
        closeFABMenu()
        openActionTime = DateUtils.getCurrentTimeStamp().toString()
        actionType = Constants.ACTION_CALL
        val callIntent =
            Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", lead.telephone, null))
        startActivityForResult(callIntent, Constants.ACTION_CALL)
    }

    /**
     * The address extra is copied from the phone TextView, which initLead filled from
     * lead.telephone. sms_body starts empty.
     */
    override fun openSMS() {
        closeFABMenu()
        openActionTime = DateUtils.getCurrentTimeStamp().toString()
        actionType = Constants.ACTION_MESSAGE
        val uri = Uri.parse("smsto:" + lead.telephone)
        val sendIntent = Intent(Intent.ACTION_SENDTO, uri)

        sendIntent.putExtra("address", findViewById<TextView>(R.id.phone).text.toString())
        sendIntent.putExtra("sms_body", "")

        // Telephony.Sms.getDefaultSmsPackage exists from KitKat on. Both branches start the same
        // intent, and the older one leaves resolution to the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this) // get defualt message app package name
            if (null != defaultSmsPackageName)  // don't open default sms if package name is null.
            {
                sendIntent.setPackage(defaultSmsPackageName)
            }
            startActivityForResult(sendIntent, Constants.ACTION_MESSAGE)
        } else {
            startActivityForResult(sendIntent, Constants.ACTION_MESSAGE)
        }
    }

    /**
     * Records MainActivity's class name as the last activity in LocalData.
     */
    fun setAlreadyActionLead() {
        LocalData.saveLastActivity(MainActivity::class.java.name)
    }

    /**
     * Sends the lead id and action code to the server with two empty strings. The request runs on
     * a new thread and its results arrive on the main thread. Each response reaching onNext
     * records the last activity; an error is printed and its message is shown as a long toast. The
     * Disposable from onSubscribe is not kept.
     */
    fun actionLog(leadId: String, action: Int) {
        ApiClient.getRxInstance(this).create(ApiServices::class.java).actionLog(leadId, action, "", "")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(object : Observer<BaseResponse<String>> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(value: BaseResponse<String>) {
                 setAlreadyActionLead()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    Toast.makeText(this@BaseActionLeadActivity, ExceptionHelper.getMessage(e), Toast.LENGTH_LONG).show()
                }
            })
    }
}
