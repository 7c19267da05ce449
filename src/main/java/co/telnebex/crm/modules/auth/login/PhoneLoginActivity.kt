/*
 * Phone-number login screen: it collects a local number, adds the chosen country code, and asks
 * LoginController for an OTP once LoginValidator accepts the field. The validator and the
 * controller call back into this activity's public methods to show field errors and the loading
 * overlay, and to move on to VerifyPhoneNumberActivity. countryCode is the only state kept here.
 * It starts at "+62", changes when the inherited country-code dialog reports a choice, and is read
 * each time the full number is built.
 */
package co.telnebex.crm.modules.auth.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import co.telnebex.crm.R
import co.telnebex.crm.data.model.CountryCode
import co.telnebex.crm.modules.auth.verification.VerifyPhoneNumberActivity
import co.telnebex.crm.modules.base.countrycode.BaseCountryCodeActivity
import com.github.loadingview.LoadingView
import com.google.android.material.textfield.TextInputLayout

class PhoneLoginActivity : BaseCountryCodeActivity() {
    var countryCode = "+62"

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PhoneLoginActivity::class.java)
            context.startActivity(intent)
        }

        fun clearStart(context: Context) {
            val intent = Intent(context, PhoneLoginActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the current task, so this screen becomes
            // its only activity and Back from here does not reopen earlier screens.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<Button>(R.id.btn_continue).setOnClickListener {
            if (LoginValidator(this).validateForm()) {
                // The number sent is the country code plus the field text, built by
                // getFormattedPhoneNumber.
                LoginController(this).requestOTP(getFormattedPhoneNumber(), 1)
            }
        }
        findViewById<EditText>(R.id.phone).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A leading 0 is stripped as it is typed, so "0812" becomes "812", while a lone
                // "0" is left in place. Setting the text fires this listener again and strips
                // further zeros until the first character is not 0. The cursor is then moved back
                // to the end.
                if (s.isNotEmpty() && s.length > 1 && s[0] == '0') {
                    val phone = findViewById<EditText>(R.id.phone)
                    phone.setText(s.subSequence(1, s.length).toString())
                    phone.setSelection(phone.text.length)
                }
            }
        })

        findViewById<LinearLayout>(R.id.layout_country_code).setOnClickListener { showCountryCodeDialog() }
    }

    override fun onCountryCodeSelected(cc: CountryCode) {
        countryCode = cc.code.toString()
        findViewById<TextView>(R.id.country_code).text = countryCode
    }

    fun showLoading(isShow : Boolean) {
        if (isShow) {
            findViewById<LoadingView>(R.id.loadingView).start()
            findViewById<RelativeLayout>(R.id.layout_loading).visibility = View.VISIBLE
        } else {
            findViewById<LoadingView>(R.id.loadingView).stop()
            findViewById<RelativeLayout>(R.id.layout_loading).visibility = View.GONE
        }
    }

    fun displayEmptyPhoneError() {
        findViewById<TextInputLayout>(R.id.til_phone).error = getString(R.string.error_empty_field)
    }

    fun displayMinCharPhoneError() {
        findViewById<TextInputLayout>(R.id.til_phone).error = getString(R.string.error_min_char)
    }

    fun clearFormFieldErrorMessage() {
        findViewById<TextInputLayout>(R.id.til_phone).error = null
    }

    fun getPhoneNumber() : String {
        return findViewById<EditText>(R.id.phone).text.toString()
    }

    fun getFormattedPhoneNumber() : String {
        // Drops one leading 0 if present: with countryCode "+62", both "0812" and "812" give
        // "+62812".
        return if (getPhoneNumber()[0] != '0') {
            this.countryCode + getPhoneNumber()
        } else {
            this.countryCode + getPhoneNumber().substring(1)
        }
    }

    fun goToVerifyPhoneNumber() {
        VerifyPhoneNumberActivity.start(this, getFormattedPhoneNumber())
    }
}
