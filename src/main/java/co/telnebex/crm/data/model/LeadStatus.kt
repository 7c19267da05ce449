/*
 * Holds one lead action read from JSON under Gson field names, defaulting to an empty name, type
 * -1, isOther false and a null id; it is Java Serializable.
 */
package co.telnebex.crm.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class LeadStatus (@SerializedName("actionName")var actionName: String? = "",
                       @SerializedName("actionType")var actionType: Int? = -1,
                       @SerializedName("isOther")var isOther: Boolean? = false,
                       @SerializedName("id")var id: Int? = null)
    : Serializable{
        companion object{
            const val ACTION_REASON_VIEWING = 5
            const val ACTION_REASON_FOLLOW_UP = 7
        }
}
