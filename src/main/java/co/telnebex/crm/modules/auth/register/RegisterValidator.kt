/*
 * Validates the registration form on RegisterActivity. It clears old errors and sets an error for
 * each rule that fails. It returns true only when the name and email are non-empty, the email
 * matches Android's EMAIL_ADDRESS pattern, and the phone has at least MIN_CHAR characters.
 */
package co.telnebex.crm.modules.auth.register

import android.text.TextUtils
import android.util.Patterns

class RegisterValidator(
        val activity: RegisterActivity
) {
    val MIN_CHAR = 7

    fun validateForm() : Boolean {
        activity.clearFormFieldErrorMessage()

        if (!isFullNameFilled()) {
            activity.displayEmptyFullNameError()
        }
        if (!isPhoneNumberFilled()) {
            activity.displayEmptyPhoneError()
        }
        if (!isPhoneNumberMinChar()) {
            activity.displayMinCharPhoneError()
        }
        if (!isEmailFilled()) {
            activity.displayEmptyEmailError()
        }
        // An empty email also fails the pattern, so the invalid-email message overwrites the
        // empty-field message on that layout. The phone's min-char message likewise replaces its
        // empty-field message.
        if (!isEmailValid()) {
            activity.displayInvalidEmailError()
        }

        return isFullNameFilled() && isPhoneNumberFilled() && isEmailFilled() && isEmailValid() && isPhoneNumberMinChar()
    }

    private fun isFullNameFilled() : Boolean {
        return !TextUtils.isEmpty(activity.getFullName())
    }

    private fun isPhoneNumberFilled() : Boolean {
        return !TextUtils.isEmpty(activity.getPhoneNumber())
    }

    private fun isEmailFilled() : Boolean {
        return !TextUtils.isEmpty(activity.getEmail())
    }

    private fun isPhoneNumberMinChar() : Boolean {
        val phone = activity.getPhoneNumber()
        if (!TextUtils.isEmpty(phone)) {
            if (phone.length >= MIN_CHAR) {
                return true
            }
        }

        return false
    }

    private fun isEmailValid() : Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(activity.getEmail()).matches()
    }
}
