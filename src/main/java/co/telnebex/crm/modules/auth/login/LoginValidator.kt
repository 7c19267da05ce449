/*
 * Checks the phone field of PhoneLoginActivity before an OTP is requested: it clears old errors,
 * then sets an error for each rule that fails.
 */
package co.telnebex.crm.modules.auth.login

import android.text.TextUtils

class LoginValidator(
        val activity : PhoneLoginActivity
) {
    val MIN_CHAR = 7

    fun validateForm() : Boolean {
        activity.clearFormFieldErrorMessage()

        if (!isPhoneNumberFilled()) {
            activity.displayEmptyPhoneError()
        }
        if (!isPhoneNumberMinChar()) {
            activity.displayMinCharPhoneError()
        }

        // Both checks run again here. With an empty field both errors are set, and the min-char
        // message, set last, is the one left showing.
        return isPhoneNumberFilled() && isPhoneNumberMinChar()
    }

    private fun isPhoneNumberFilled() : Boolean {
        return !TextUtils.isEmpty(activity.getPhoneNumber())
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
}
