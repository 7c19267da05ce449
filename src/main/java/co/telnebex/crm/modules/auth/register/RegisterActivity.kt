/*
 * Registration form with name, phone and email fields. Pressing continue runs RegisterValidator
 * against the form, and if every check passes it opens VerifyPhoneNumberActivity with the phone
 * text as typed. The validator reads the fields through the getters here and reports problems
 * through the display methods, each of which sets the error text on one TextInputLayout.
 */
package co.telnebex.crm.modules.auth.register

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import co.telnebex.crm.R
import co.telnebex.crm.modules.auth.verification.VerifyPhoneNumberActivity
import co.telnebex.crm.modules.base.BaseActivity
import com.google.android.material.textfield.TextInputLayout

class RegisterActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, RegisterActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        initActionBar(findViewById<Toolbar>(R.id.toolbar), "")

        findViewById<Button>(R.id.btn_continue).setOnClickListener {
            if (RegisterValidator(this).validateForm()) {
                // Unlike the login screen, no country code is added and a leading 0 is kept, so
                // verification receives the raw field text.
                VerifyPhoneNumberActivity.start(this, getPhoneNumber())
            }
        }
    }

    fun getFullName() : String {
        return findViewById<EditText>(R.id.full_name).text.toString()
    }

    fun getPhoneNumber() : String {
        return findViewById<EditText>(R.id.phone).text.toString()
    }

    fun getEmail() : String {
        return findViewById<EditText>(R.id.email).text.toString()
    }

    fun displayEmptyFullNameError() {
        findViewById<TextInputLayout>(R.id.til_name).error = getString(R.string.error_empty_field)
    }

    fun displayEmptyEmailError() {
        findViewById<TextInputLayout>(R.id.til_email).error = getString(R.string.error_empty_field)
    }

    fun displayInvalidEmailError() {
        findViewById<TextInputLayout>(R.id.til_email).error = getString(R.string.error_invalid_email)
    }

    fun displayEmptyPhoneError() {
        findViewById<TextInputLayout>(R.id.til_phone).error = getString(R.string.error_empty_field)
    }

    fun displayMinCharPhoneError() {
        findViewById<TextInputLayout>(R.id.til_phone).error = getString(R.string.error_min_char)
    }

    /**
     * All three layouts are reset, so errors from an earlier attempt disappear before the
     * validator sets new ones.
     */
    fun clearFormFieldErrorMessage() {
        findViewById<TextInputLayout>(R.id.til_phone).error = null
        findViewById<TextInputLayout>(R.id.til_name).error = null
        findViewById<TextInputLayout>(R.id.til_email).error = null
    }
}
