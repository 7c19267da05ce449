/*
 * Holds a project id and name from JSON; Gson also accepts the keys projectId and projectName.
 */
package co.telnebex.crm.data.model

import com.google.gson.annotations.SerializedName

class Project {

    @SerializedName(value = "id", alternate = ["projectId"])
    val id: Int? = null

    @SerializedName(value = "name" , alternate = ["projectName"])
    val name: String? = null
}
