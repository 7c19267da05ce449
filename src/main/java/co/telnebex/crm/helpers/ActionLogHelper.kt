/*
 * Maps action codes to readable names. A when over the Constants.ACTION_* codes picks a string
 * resource, which is then resolved through the caller's context, so the name follows that
 * context's locale.
 */
package co.telnebex.crm.helpers

import android.content.Context

import co.telnebex.crm.R
import co.telnebex.crm.constants.Constants

/**
 * Holds no state; each call reads its string from the context passed in.
 */
object ActionLogHelper {

    /**
     * The localized name of a Constants.ACTION_* code, or "" for a code without one.
     */
    fun getActionString(context: Context, actionId: Int): String {
        // The else branch returns from the function, so the when's value is always a resource id
        // and an unknown code never reaches getString.
        val name = when (actionId) {
            Constants.ACTION_NOTE -> R.string.action_name_note
            Constants.ACTION_WHATSAPP -> R.string.action_name_whatsapp
            Constants.ACTION_CALL -> R.string.action_name_call
            Constants.ACTION_MESSAGE -> R.string.action_name_message
            Constants.ACTION_VIEWING -> R.string.action_name_viewing
            Constants.ACTION_FOLLOW_UP -> R.string.action_name_follow_up
            Constants.ACTION_INPROGRESS -> R.string.action_name_in_progress
            Constants.ACTION_CLOSE -> R.string.action_name_close
            Constants.ACTION_DROP -> R.string.action_name_drop
            Constants.ACTION_DISTRIBUTE -> R.string.action_name_distribute
            Constants.ACTION_FOLLOW_UP_DONE -> R.string.action_name_follow_up_done
            Constants.ACTION_SITE_VISIT -> R.string.action_name_site_visit
            Constants.ACTION_FINISH_VIEWING -> R.string.action_name_finish_viewing
            Constants.ACTION_REJECT -> R.string.action_name_reject
            Constants.ACTION_TRANSFER_OWNER -> R.string.action_name_transfer_owner
            Constants.ACTION_CREATED_LEAD -> R.string.action_name_created_lead
            else -> return ""
        }
        // For example, Constants.ACTION_CALL yields the text of R.string.action_name_call in the
        // context's current language.
        return context.getString(name)
    }
}
