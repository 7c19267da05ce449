/*
 * A UserProfile extended with lead counts and a phone number.
 */
package co.telnebex.crm.data.model

import java.io.Serializable

class Agent : UserProfile(), Serializable {
    val countLead: CountLead? = null
    val phoneNumber: String? = null
}
