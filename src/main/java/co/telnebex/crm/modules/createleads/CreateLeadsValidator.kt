/*
 * Checks the lead form's name, phone and email, shows an error on the activity for each failing
 * check, and returns whether all of them pass.
 */
package co.telnebex.crm.modules.createleads

import android.text.TextUtils
import android.util.Patterns

class CreateLeadsValidator(val activity: CreateLeadsActivity) {
    /**
     * Phone numbers shorter than this fail: "12345" has 5 characters and fails, while "1234567"
     * passes.
     */
    val MIN_CHAR = 7

    fun validateForm(): Boolean {

        activity.clearFormFieldErrorMessage()

        // An empty phone fails both this check and the length check below, so both errors are
        // shown.
        if (!isPhoneNumberFilled()) {
            activity.displayEmptyPhoneError()
        }

        if (!isPhoneNumberMinChar()) {
            activity.displayMinCharPhoneError()
        }

        if (!isNameFilled()) {
            activity.displayEmptyNameError()
        }
        if (!isEmailValid()) {
            activity.displayInvalidEmailError()
        }
        // Each check is run again here rather than reusing the results above.
        return isNameFilled() && isPhoneNumberFilled() && isPhoneNumberMinChar() && isEmailValid()
    }

    private fun isPhoneNumberFilled(): Boolean {
        return !TextUtils.isEmpty(activity.getPhoneNumber())
    }

    private fun isPhoneNumberMinChar(): Boolean {
        val phone = activity.getPhoneNumber()
        return (!TextUtils.isEmpty(phone) && phone.length >= MIN_CHAR)
    }

    private fun isNameFilled(): Boolean {
        return !TextUtils.isEmpty(activity.getName())
    }

    private fun isEmailFilled(): Boolean {
        return !TextUtils.isEmpty(activity.getEmail())
    }

    private fun isEmailValid(): Boolean {
        val email = activity.getEmail()
        // An empty email counts as valid, so only a filled-in address must match the email
        // pattern.
        if (email.isNotEmpty()) {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        } else {
            return true
        }
    }

    private fun isNoteFilled(): Boolean {
        return activity.getNotes().isNotEmpty()
    }

}
