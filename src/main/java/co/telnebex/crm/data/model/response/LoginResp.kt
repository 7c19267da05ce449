/*
 * Login result whose profile and tokens start null and can only be read from outside.
 */
package co.telnebex.crm.data.model.response

import co.telnebex.crm.data.model.UserProfile

class LoginResp {
    var userProfile: UserProfile? = null
        private set
    var token: String? = null
        private set
    var refreshToken: String? = null
        private set
}
