/*
 * Shows an incoming lead full screen, even over the lock screen, and counts down the time left to
 * accept or decline it. onCreate reads the lead from the intent, then asks IncomingLeadController
 * either to reset the timer or to fetch it. startTimer runs the countdown, ringing and vibrating
 * on each half-second tick and recording the seconds left. Accept and decline hand the lead and
 * those seconds to a new controller, and the public handle and move methods take the results,
 * cancel the countdown and move on.
 */
package co.telnebex.crm.modules.incomingleads

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Vibrator
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
import android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
import android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
import co.telnebex.crm.R
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.modules.base.BaseActivity
import co.telnebex.crm.modules.incomingleads.decline.DeclineLeadActivity
import co.telnebex.crm.modules.incomingleads.leadprofile.LeadProfileActivity
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_incoming_lead.*

class IncomingLeadActivity : BaseActivity() {
    // Used as the progress bar maximum.
    val MAXIMUM_TIMER = 45
    private var countDownTimer: CountDownTimer? = null
    private var mp: MediaPlayer? = null
    private var vib: Vibrator? = null
    // Stays an empty Lead when the intent carries none, and that Lead's id is still used for the
    // timer request.
    private var lead: Lead = Lead()
    // Seconds left at the latest tick, sent with accept and decline; it stays 0 until the first
    // tick.
    private var actionCountTime: Long = 0
    // The requests of this screen, disposed when it is destroyed so no late reply reaches it.
    val requests = CompositeDisposable()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 and up use the activity methods; older versions get the same behaviour through
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // With a secure lock the user still has to unlock, and the null callback ignores the
            // outcome.
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            this.window.addFlags(FLAG_DISMISS_KEYGUARD or FLAG_SHOW_WHEN_LOCKED or FLAG_TURN_SCREEN_ON)
        }

        setContentView(R.layout.activity_incoming_lead)

        // Without a lead extra, the name and project views keep their layout text.
        if (intent.getSerializableExtra(KeyConstants.LEAD) != null){
            lead = intent.getSerializableExtra(KeyConstants.LEAD) as Lead
            initLead()
        }

        mp = MediaPlayer.create(this, R.raw.notification)
        vib = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        if(intent.getBooleanExtra(KeyConstants.LEAD_RESET_TIMER, false)){
            resetTimer()
        }
        else{
            getTimer()
        }

        btn_accept.setOnClickListener {
            // A new controller is made for each click, and the seconds left go along with the
            // lead.
            IncomingLeadController(this).acceptLead(lead, actionCountTime)

        }

        decline.setOnClickListener {
            IncomingLeadController(this).declineDefault(lead, getString(R.string.dont_want_lead), "", actionCountTime)
        }
    }

    private fun getTimer() {
        IncomingLeadController(this).getTimer(lead.id)
    }

    // Cancelling first keeps a later tick from restarting the sound after it stops.
    private fun stopRinging() {
        countDownTimer?.cancel()
        if(mp == null ) {
            mp = MediaPlayer.create(this, R.raw.notification)
        }

        mp?.stop()
    }

    private fun resetTimer() {
        IncomingLeadController(this).resetTimer(lead.id)
    }

    // No timer yet when the decline answers before the timer request. Cancelling stops further
    // ticks and vibration.
    fun moveToDeclineActivity(actionId: Int) {
        this.finish()
        DeclineLeadActivity.start(this, lead, actionId)
        countDownTimer?.cancel()
    }

    // The view named address shows the lead's name, and the project line gets a fixed prefix.
    private fun initLead() {
        address.text = lead.name
        project.text = "Project: ${lead.projectName}"
    }

    // start or resume the ringing notification
    private fun ringNotification(){
        if(vib == null){
            vib = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        }

        if(mp == null ) {
            mp = MediaPlayer.create(this, R.raw.notification)
        }
        // Each call vibrates for 500 ms, the same as the tick interval, so the vibration runs
        // almost without a break while the countdown lasts.
        vib!!.vibrate(500)
        mp!!.start()

    }

    // counts down from the given seconds, ringing on every tick
    fun startTimer(seconds: Int){
        if(seconds < 1){
            finish()
        }

        // The bar's scale is fixed at 45 whatever seconds are given, so a shorter countdown starts
        // part-way along it.
        bar_timer.indeterminateMinimumAngle = MAXIMUM_TIMER.toFloat()
        bar_timer.maximum = MAXIMUM_TIMER.toFloat()
        bar_timer.progressAnimationDuration = MAXIMUM_TIMER.toLong()

        countDownTimer = object : CountDownTimer((seconds*1000).toLong(), 500) {
            override fun onTick(leftTimeInMilliseconds: Long) {
                // Whole seconds are truncated: with 30 s given, a tick at 29,600 ms left gives 29,
                // so the bar shows 16 of 45 and the label reads 00:29.
                val totalPassed :Long = MAXIMUM_TIMER - leftTimeInMilliseconds/1000
                actionCountTime = leftTimeInMilliseconds/1000
                bar_timer.setProgress(totalPassed.toFloat())
                // Minutes and seconds, e.g. 50 s left shows "00:50".
                timer.text = "%02d:%02d".format(actionCountTime / 60,
                    actionCountTime % 60)

                ringNotification()
            }

            // When time runs out the screen only closes; no decline request is sent from here.
            override fun onFinish() {
                finish()
            }
        }
        countDownTimer!!.start()
    }


    private fun autoDeclineLead(){
        IncomingLeadController(this).autoDeclineLead(lead, getString(R.string.dont_want_lead), "")
    }


    fun handleFinishAcceptLead(leadId: String, result: Boolean){
        // The result may come from a background thread, so the UI work is posted to the main
        // thread. On success the timer is cancelled, and the profile's start clears this screen
        // with the rest of the task.
        this@IncomingLeadActivity.runOnUiThread({
            if(result){
                countDownTimer?.cancel()
                LeadProfileActivity.start(this, leadId)
            }
            else{
                showToastMessage(getString(R.string.accept_lead_failed))
            }
        })
    }

    // On success the countdown stops and the screen closes; on failure only a toast is shown and
    // the countdown keeps running.
    fun handleFinishAutoDeclineLead(result: Boolean){
        this@IncomingLeadActivity.runOnUiThread({
            if(result){
                countDownTimer!!.cancel()
                finish()
            }
            else{
                showToastMessage(getString(R.string.decline_lead_failed))
            }
        })

    }

    fun showLoading(isShow: Boolean) {
        // Accept cannot be clicked while a request is running, so it is not sent twice.
        btn_accept.isClickable = !isShow
        if (isShow) {
            loadingView.start()
            layout_loading.visibility = View.VISIBLE
        } else {
            loadingView.stop()
            layout_loading.visibility = View.GONE
        }
    }
    override fun onDestroy() {
        // Stops the timer and the sound so neither outlives the screen, frees the player and drops
        // requests still running.
        stopRinging()
        mp?.release()
        requests.dispose()
        super.onDestroy()

    }

    // back press is ignored on this screen
    override fun onBackPressed() {
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, IncomingLeadActivity::class.java))
        }
        fun start(context: Context, lead: Lead) {
            val intent = Intent(context, IncomingLeadActivity::class.java)
            intent.putExtra(KeyConstants.LEAD, lead)
            context.startActivity(intent)
        }

        /**
         * Takes the lead from a Bundle stored under the LEAD key of the given intent; without that
         * Bundle the screen opens with no lead.
         */
        fun start(context: Context, intent: Intent){
            val intentForIncomingLeadsActivity = Intent(context, IncomingLeadActivity::class.java)
            if(intent.getBundleExtra(KeyConstants.LEAD) != null){
                intentForIncomingLeadsActivity.putExtra(KeyConstants.LEAD, intent.getBundleExtra(KeyConstants.LEAD)
                    .getSerializable(KeyConstants.LEAD) as Lead)
            }
            context.startActivity(intentForIncomingLeadsActivity)
        }
        /**
         * With isResetTimer true, onCreate asks for a timer reset instead of the current timer.
         */
        fun start(context: Context, lead: Lead, isResetTimer: Boolean) {
            val intent = Intent(context, IncomingLeadActivity::class.java)
            intent.putExtra(KeyConstants.LEAD, lead)
            intent.putExtra(KeyConstants.LEAD_RESET_TIMER, isResetTimer)
            context.startActivity(intent)
        }
    }
}
