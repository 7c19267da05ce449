/*
 * Immutable Gson model of one label option; each property maps to its same-named JSON key and
 * defaults to null.
 */
package co.telnebex.crm.data.model.response

import com.google.gson.annotations.SerializedName

data class Label(
    @SerializedName(value = "optionColor")
    val optionColor: String? = null,
    @SerializedName(value = "optionName")
    val optionName: String? = null,
    @SerializedName(value = "optionValue")
    val optionValue: Int? = null
)
