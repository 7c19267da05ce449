/*
 * Shows the screen where the user types a one-time code, split over four boxes, that was sent to
 * their phone, and drives VerifyController for confirm and resend. The phone number arrives as an
 * intent extra; when it is present, it is displayed and a countdown blocks resend. Text watchers
 * on the four boxes move focus forward and back and enable Confirm only when the joined code has
 * four characters. The controller calls back into showLoading, startCountDownTimer and
 * handleSuccessLogin; the last of these stores the session in LocalData and replaces this screen
 * with MainActivity. The resend counter state is sent to the server and also lengthens each
 * countdown.
 */
package co.telnebex.crm.modules.auth.verification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import co.telnebex.crm.R
import co.telnebex.crm.constants.Constants
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.data.model.response.LoginResp
import co.telnebex.crm.helpers.AgentStatusHelper
import co.telnebex.crm.modules.base.BaseActivity
import co.telnebex.crm.modules.main.MainActivity
import com.github.loadingview.LoadingView
import java.util.concurrent.TimeUnit

class VerifyPhoneNumberActivity : BaseActivity() {

    /**
     * Stays empty when the activity is opened without the PHONE_NUMBER extra, and that empty value
     * is then what confirm and resend send.
     */
    var phoneNumber = ""
    /**
     * Resend counter, starting at 1; it goes to the server with each resend and multiplies
     * defaultTimer in getTimer.
     */
    private var state = 1
    /**
     * Base countdown length in milliseconds, which is 30 seconds.
     */
    private var defaultTimer = 30 * 1000
    /**
     * Kept so that a new countdown or onDestroy can cancel the running one.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_phone_number)

        // Without the extra, the number label is not set and no countdown starts below, so resend
        // is clickable from the start.
        if (intent.getStringExtra(PHONE_NUMBER) != null) {
            phoneNumber = intent.getStringExtra(PHONE_NUMBER) as String
            initPhoneNumber()
        }

        initActionBar(findViewById<Toolbar>(R.id.toolbar), "")
        findViewById<Button>(R.id.btn_confirm).apply {
            setOnClickListener {
                // A new controller is created on each press, and the code is read from the four
                // boxes at click time.
                VerifyController(this@VerifyPhoneNumberActivity).verifyOTP(phoneNumber, getOtpCode())
            }
        }
        findViewById<TextView>(R.id.resend_otp).apply {
            setOnClickListener {
                resendOTP()
            }
        }
        // Started after setOnClickListener, which would make resend clickable again.
        if (intent.getStringExtra(PHONE_NUMBER) != null) startCountDownTimer()
        showKeyboard()
        initEditTextsWatcher()
    }

    /**
     * state is raised before the request, so a countdown started on success uses the new value:
     * the first resend gives state 2 and a 60-second timer. state rises even if the request fails.
     */
    private fun resendOTP() {
        state++
        VerifyController(this).requestOTP(phoneNumber, state)
    }

    /**
     * Joins the four boxes in order; the leading empty string turns the + chain into String
     * concatenation of the Editables. With boxes one, two and four holding 1, 2 and 4 and box
     * three empty, the result is 124.
     */
    private fun getOtpCode(): String {
        return "" + findViewById<EditText>(R.id.first).text +
                findViewById<EditText>(R.id.second).text +
                findViewById<EditText>(R.id.third).text +
                findViewById<EditText>(R.id.fourth).text

    }

    /**
     * Shows the countdown and blocks resend until the timer finishes. Each call cancels the
     * previous timer and creates a new one.
     */
    fun startCountDownTimer() {
        findViewById<TextView>(R.id.count_down).visibility = View.VISIBLE
        setEnableResendOTP(false)
        countDownTimer?.cancel()
        // Ticks every second for getTimer() milliseconds; onFinish re-enables resend but does not
        // clear or hide the count label.
        countDownTimer = object : CountDownTimer(getTimer(), 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Shows whole minutes, then the seconds left after them: 75000 ms gives 1 minute
                // and 75 - 60 = 15 seconds, shown as 01:15.
                val hms = String.format(
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                            TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(
                                    millisUntilFinished
                                )
                            )
                )
                findViewById<TextView>(R.id.count_down).text = "" + hms
            }

            override fun onFinish() {
                setEnableResendOTP(true)
            }

        }.start()
    }

    override fun onDestroy() {
        // Stops the timer so that no further tick or finish touches the views of a destroyed
        // activity.
        countDownTimer?.cancel()
        super.onDestroy()
    }

    private fun getTimer(): Long {
        // state 1 gives 30000 ms and state 3 gives 90000 ms; the product is computed as an Int and
        // then widened to Long.
        return (state * defaultTimer).toLong()
    }

    // Confirm is enabled only when the joined code is four digits long.
    private fun enableConfirmWhenCodeIsComplete() {
        setEnableConfirmOTP(getOtpCode().length == 4)
    }

    /**
     * Sets clickable, enabled and the background together, so the button looks the same as its
     * state.
     */
    private fun setEnableConfirmOTP(isEnabled: Boolean) {
        findViewById<Button>(R.id.btn_confirm).isClickable = isEnabled
        findViewById<Button>(R.id.btn_confirm).isEnabled = isEnabled
        if (isEnabled) {
            findViewById<Button>(R.id.btn_confirm).background =
                ContextCompat.getDrawable(this, R.drawable.bg_button_primary)
        } else {
            findViewById<Button>(R.id.btn_confirm).background =
                ContextCompat.getDrawable(this, R.drawable.bg_disabled_button)
        }
    }

    /**
     * Changes only clickability and text colour; the view itself stays enabled.
     */
    private fun setEnableResendOTP(isEnabled: Boolean) {
        findViewById<TextView>(R.id.resend_otp).isClickable = isEnabled
        if (isEnabled) {
            findViewById<TextView>(R.id.resend_otp).setTextColor(
                ContextCompat.getColor(this, R.color.colorPrimary)
            )
        } else {
            findViewById<TextView>(R.id.resend_otp).setTextColor(
                ContextCompat.getColor(this, R.color.bg_button_disabled)
            )
        }
    }

    private fun initPhoneNumber() {
        findViewById<TextView>(R.id.phone_number).text = phoneNumber
    }

    /**
     * Each watcher rechecks the full code, moves focus to the next box after one character and
     * back to the previous box when its own box is emptied.
     */
    private fun initEditTextsWatcher() {
        findViewById<EditText>(R.id.first).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                enableConfirmWhenCodeIsComplete()
                if (s.length == 1) {
                    findViewById<EditText>(R.id.second).requestFocus()
                } else if (s.isEmpty()) {
                    // The first box has no previous box, so emptying it only drops focus.
                    findViewById<EditText>(R.id.first).clearFocus()
                }
            }
        })

        findViewById<EditText>(R.id.second).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                enableConfirmWhenCodeIsComplete()
                if (s.length == 1) {
                    findViewById<EditText>(R.id.third).requestFocus()
                } else if (s.isEmpty()) {
                    findViewById<EditText>(R.id.first).requestFocus()
                }
            }
        })

        findViewById<EditText>(R.id.third).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                enableConfirmWhenCodeIsComplete()
                if (s.length == 1) {
                    findViewById<EditText>(R.id.fourth).requestFocus()
                } else if (s.isEmpty()) {
                    findViewById<EditText>(R.id.second).requestFocus()
                }
            }
        })

        findViewById<EditText>(R.id.fourth).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Every field checks the whole code, so filling a skipped box enables Confirm too.
            override fun afterTextChanged(s: Editable) {
                // An empty last box can never make a four-character code, so Confirm is disabled
                // directly.
                if (s.isEmpty()) {
                    findViewById<EditText>(R.id.third).requestFocus()
                    setEnableConfirmOTP(false)
                } else {
                    // A filled last box ends entry, so the keyboard is hidden before the code is
                    // checked.
                    hideKeyboard()
                    enableConfirmWhenCodeIsComplete()
                }
            }
        })
    }

    fun showKeyboard() {
        findViewById<EditText>(R.id.first).requestFocus()
        // toggleSoftInput with SHOW_FORCED opens the keyboard for the first box, which was given
        // focus on the line before.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE)!! as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE)!! as InputMethodManager
        // The last box's window token names the window whose keyboard is hidden.
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.fourth).windowToken, 0)
        findViewById<EditText>(R.id.fourth).clearFocus()
    }

    /**
     * The overlay layout is shown or removed together with starting or stopping its LoadingView
     * animation.
     */
    fun showLoading(isShow: Boolean) {
        if (isShow) {
            findViewById<LoadingView>(R.id.loadingView).start()
            findViewById<RelativeLayout>(R.id.layout_loading).visibility = View.VISIBLE
        } else {
            findViewById<LoadingView>(R.id.loadingView).stop()
            findViewById<RelativeLayout>(R.id.layout_loading).visibility = View.GONE
        }
    }

    /**
     * Marks the phone as verified and stores the profile and both tokens first. It then sets the
     * agent status to available, opens MainActivity and finishes this screen so that Back does not
     * return here.
     */
    fun handleSuccessLogin(resp: LoginResp) {
        LocalData.setIsPhoneVerified(true)
        LocalData.setUserProfile(resp.userProfile)
        LocalData.token = resp.token
        LocalData.refreshToken = resp.refreshToken

        AgentStatusHelper.updateAgentStatus(
            this,
            AgentStatusHelper.getActivityStatus(Constants.STATUS_AVAILABLE)
        )
        MainActivity.start(this)
        finish()
    }

    companion object {
        /**
         * Intent extra key that onCreate reads for the phone number.
         */
        val PHONE_NUMBER = "phone_number"

        /**
         * Opens the screen without a phone number, so onCreate skips the label and the countdown.
         */
        fun start(context: Context) {
            val starter = Intent(context, VerifyPhoneNumberActivity::class.java)
            context.startActivity(starter)
        }

        fun start(context: Context, phoneNumber: String) {
            val starter = Intent(context, VerifyPhoneNumberActivity::class.java).apply {
                putExtra(PHONE_NUMBER, phoneNumber)
            }
            context.startActivity(starter)
        }

        /**
         * Like the plain start, this passes no phone number.
         */
        fun clearStart(context: Context) {
            val starter = Intent(context, VerifyPhoneNumberActivity::class.java).apply {
                // Clear all activities and start new task
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            context.startActivity(starter)
        }
    }
}
