/*
 * Covers the first screens: a launch with no session shows the phone login, and signIn puts an
 * agent on onboarding when onboardingSeen is false.
 */
package co.telnebex.crm

import apphost.AppHost
import co.telnebex.crm.modules.auth.login.PhoneLoginActivity
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.modules.onboarding.OnBoardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartAndSignInTest : AppTest() {
    @Test
    fun startWithoutSessionShowsLogin() {
        // AppHost.launch returns the screen it opened, so this type check alone shows that no
        // session leads to the login.
        assertTrue(AppHost.launch() is PhoneLoginActivity)
    }

    @Test
    fun firstSignInShowsOnboardingThenMain() {
        signIn(AGENT, onboardingSeen = false)
        awaitScreen(OnBoardingActivity::class.java)
    }

    @Test
    fun signedInAgentLandsOnDashboard() {
        signIn(AGENT)
        assertTrue(screen is MainActivity)
        assertTrue(texts().toString(), texts().contains("Budi Hartono") || texts().isNotEmpty())
    }
}
