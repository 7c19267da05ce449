/*
 * Drives the sign-in and account screens through their views and checks the results against the
 * test server's log and the stored session. Small helpers turn view ids into field errors, taps
 * and list rows. otpCount reads how many OTP lines the server logged for a phone, and httpCode
 * asks the server directly whether a token is still accepted. Most tests start from AppHost.launch
 * or signIn, then wait with awaitScreen before reading the next screen's views.
 */
package co.telnebex.crm.auth

import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import apphost.AppHost
import co.telnebex.crm.AppTest
import co.telnebex.crm.R
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.modules.agentmanagement.AgentListActivity
import co.telnebex.crm.modules.agentmanagement.agentgroup.AgentGroupActivity
import co.telnebex.crm.modules.agentmanagement.agentgroup.AgentGroupAdapter
import co.telnebex.crm.modules.auth.login.PhoneLoginActivity
import co.telnebex.crm.modules.auth.register.RegisterActivity
import co.telnebex.crm.modules.auth.verification.VerifyPhoneNumberActivity
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.modules.onboarding.OnBoardingActivity
import co.telnebex.crm.modules.profile.ChangeLanguageActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Jobs 2-6 and 41-44: OTP request and sign-in, registration, onboarding, profile, language, logout, agent management. */
class AuthTest : AppTest() {

    /**
     * Gives null when the layout shows no error, which the registration test checks once a field
     * turns valid.
     */
    private fun error(id: Int) = view<TextInputLayout>(id).error?.toString()

    /** A finger's tap: unlike performClick it does nothing on a view that is not clickable. */
    private fun touch(id: Int) {
        val v = view<View>(id)
        // Both events share one down time and the up follows 50 ms later at the same point, so the
        // view sees a short tap rather than a long press or a drag.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        AppHost.settle(800)
    }

    /**
     * Counts server log lines that start with this phone's OTP prefix, so a count of 2 means a
     * second request reached the server.
     */
    private fun otpCount(phone: String) = server.log().count { it.startsWith("OTP for $phone:") }

    private fun openTab(item: Int) {
        view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item
        AppHost.settle()
    }

    /**
     * Lists only the children the RecyclerView has laid out, not every item in its adapter, so a
     * long list yields just its bound rows.
     */
    private fun rows(list: Int): List<View> = view<RecyclerView>(list).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }

    private fun httpCode(path: String, token: String?): Int {
        val c = URL("http://127.0.0.1:18080/$path").openConnection() as HttpURLConnection
        // The token goes in as a bearer header; after logout the old token is expected to get 401
        // here.
        c.setRequestProperty("Authorization", "Bearer $token")
        // The status code is read before disconnecting, so the connection is closed whatever the
        // code is.
        return c.responseCode.also { c.disconnect() }
    }

    @Test
    fun phoneIsCheckedThenAKnownPhoneGetsAnOtp() {
        AppHost.launch()
        tap(R.id.btn_continue)
        assertEquals("Enter at least 7 characters", error(R.id.til_phone))
        type(R.id.phone, "81234")
        tap(R.id.btn_continue)
        assertEquals("Enter at least 7 characters", error(R.id.til_phone))
        // Neither the empty field nor the five digits pass the seven-character minimum, and no
        // request-otp line shows that neither attempt reached the server.
        assertEquals(0, server.log().count { it.contains("request-otp") })
        type(R.id.phone, "081200000002")
        // The field drops the leading zero: typed 081200000002 is held as 81200000002, and the
        // verify screen then shows it with the +62 prefix.
        assertEquals("81200000002", view<TextView>(R.id.phone).text.toString())
        tap(R.id.btn_continue, 300)
        awaitScreen(VerifyPhoneNumberActivity::class.java)
        assertTrue(texts().contains("+6281200000002"))
        // One OTP line under AGENT ties the typed number to AGENT's phone and shows that exactly
        // one request was sent.
        assertEquals(1, otpCount(AGENT))
    }

    @Test
    fun wrongOtpShowsServersMessageAndResendWaitsForTheCountdown() {
        AppHost.launch()
        LocalData.isHasShowOnBoarding(true)
        requestOtp(AGENT)
        val first = otpFor(AGENT)
        // Picks a code that surely differs from the real one: 2222 when the real code is 1111, and
        // 1111 otherwise.
        enterOtp(if (first == "1111") "2222" else "1111")
        assertEquals("Wrong OTP code", ShadowToast.getTextOfLatestToast())
        assertTrue(screen is VerifyPhoneNumberActivity)

        touch(R.id.resend_otp)
        // touch is used instead of performClick so that a resend link that is not yet clickable
        // does nothing; the count stays at 1.
        assertEquals(1, otpCount(AGENT))
        // Moves the main looper's clock 31 seconds ahead, past the resend countdown, so the next
        // touch reaches the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        touch(R.id.resend_otp)
        assertTrue(AppHost.settleUntil { otpCount(AGENT) == 2 })
        enterOtp(otpFor(AGENT))
        awaitScreen(MainActivity::class.java)
    }

    @Test
    fun registrationFormShowsItsErrorsAndMovesOnWhenValid() {
        AppHost.launch()
        RegisterActivity.start(screen)
        awaitScreen(RegisterActivity::class.java)
        // Tapping with every field empty shows all three field errors at once.
        tap(R.id.btn_continue)
        assertEquals("This field is required", error(R.id.til_name))
        assertEquals("Enter at least 7 characters", error(R.id.til_phone))
        assertEquals("Enter a valid email address", error(R.id.til_email))
        type(R.id.full_name, "Rina")
        type(R.id.phone, "81299998888")
        // An address with no dot after the @ still fails the email check, while the name and the
        // phone now pass.
        type(R.id.email, "rina@example")
        tap(R.id.btn_continue)
        assertEquals(null, error(R.id.til_name))
        assertEquals("Enter a valid email address", error(R.id.til_email))
        type(R.id.email, "rina@example.com")
        tap(R.id.btn_continue)
        awaitScreen(VerifyPhoneNumberActivity::class.java)
        // The verify screen shows the registration phone, which shows the form passed it on.
        assertTrue(texts().toString(), texts().contains("81299998888"))
    }

    @Test
    fun confirmWaitsForAllFourDigits() {
        AppHost.launch()
        LocalData.isHasShowOnBoarding(true)
        requestOtp(AGENT)
        val code = otpFor(AGENT)
        // the person skips the first box
        listOf(R.id.second, R.id.third, R.id.fourth).forEachIndexed { i, id -> type(id, code[i + 1].toString()) }
        assertFalse(view<View>(R.id.btn_confirm).isEnabled)
        // With one box empty the confirm button is disabled, and a touch on a disabled view sends
        // nothing, so no verify-otp POST appears.
        touch(R.id.btn_confirm)
        assertEquals(0, server.log().count { it.startsWith("POST /verify-otp") })
        // Filling the first box last completes the code, and the button then works.
        type(R.id.first, code[0].toString())
        touch(R.id.btn_confirm)
        awaitScreen(MainActivity::class.java)
    }

    @Test
    fun leavingTheLoginBeforeTheCountriesArriveOpensNoPicker() {
        AppHost.launch()
        // The click starts loading the country list; pressing back right away leaves the screen
        // while that answer is still on its way.
        view<View>(R.id.layout_country_code).performClick()
        screen.onBackPressed()
        AppHost.settle()
        // No activity left and no showing dialog mean the late answer did not open the picker on
        // the finished screen.
        assertTrue(AppHost.activities.isEmpty())
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun onboardingWalksFivePagesOpensSettingsAndReturnsToMain() {
        signIn(AGENT, onboardingSeen = false)
        awaitScreen(OnBoardingActivity::class.java)
        // Four taps on next move through pages one to five, and next is visible on each of the
        // first four pages.
        repeat(4) {
            assertEquals(View.VISIBLE, view<View>(R.id.next).visibility)
            tap(R.id.next, 300)
        }
        // On the fifth page next turns invisible, and the settings link is used from there.
        assertEquals(View.INVISIBLE, view<View>(R.id.next).visibility)
        tap(R.id.settings, 300)
        val settings = AppHost.external.last()
        // The app opens its own details page in the system settings, addressed by a package URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:co.telnebex.crm", settings.data.toString())
        // the person comes back from the system settings
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen)
        // Resuming the onboarding screen after the settings visit is what moves the app on to the
        // main screen.
        awaitScreen(MainActivity::class.java)
    }

    @Test
    fun profileShowsTheAgentAndLogoutEndsTheSession() {
        signIn(AGENT)
        openTab(R.id.menu_profile)
        val shown = texts()
        // The profile shows the signed-in agent's name, the phone with its country prefix, and the
        // app version.
        listOf("Budi Hartono", "+6281200000002", "Version 1.3.1").forEach { assertTrue(shown.toString(), shown.contains(it)) }
        // Agent management stays hidden for an agent; the manager test checks that it shows.
        assertEquals(View.GONE, view<View>(R.id.layout_agent_management).visibility)
        // The token is read before logout so the test can later prove that the server no longer
        // accepts it.
        val token = LocalData.token
        tap(R.id.btn_logout)
        awaitScreen(PhoneLoginActivity::class.java)
        // Only the login screen remains, so back cannot return to the signed-in screens.
        assertEquals(1, AppHost.activities.size)
        assertEquals(null, LocalData.token)
        // A 401 for the old token shows that logout also ended the session on the server, not only
        // on the device.
        assertEquals(401, httpCode("agents/status", token))
    }

    @Test
    fun leavingTheProfileBeforeLogoutAnswersKeepsTheAppRunning() {
        signIn(AGENT)
        openTab(R.id.menu_profile)
        // what would end the app on a device: an exception no code catches on the main thread
        val crashes = ArrayList<Throwable>()
        val main = Thread.currentThread()
        // The current handler is saved so it can be put back in the finally block; the new one
        // collects each uncaught exception instead of letting it end the run.
        val handler = main.uncaughtExceptionHandler
        main.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // performClick starts the logout without settling, so the server's answer arrives only
            // after the tab switch below.
            view<View>(R.id.btn_logout).performClick()
            // the person turns to the dashboard before the server answers
            view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.menu_dashboard
            AppHost.settle()
        } finally {
            // Restoring the handler in finally keeps later code on this thread from reporting into
            // this test's list.
            main.uncaughtExceptionHandler = handler
        }
        // An empty list means no uncaught exception reached the main thread while the late answer
        // was handled.
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun switchingToIndonesianShowsTheScreensInIndonesian() {
        signIn(AGENT)
        openTab(R.id.menu_profile)
        tap(R.id.layout_change_language)
        awaitScreen(ChangeLanguageActivity::class.java)
        // a change of mind: each switch recreates the main screen below, the second time with the dashboard's fragments
        tap(R.id.layout_in_lang)
        // The language screen's own title changes at once to the Indonesian text.
        assertTrue(texts().toString(), texts().contains("Ubah Bahasa"))
        tap(R.id.layout_en_lang)
        assertTrue(texts().toString(), texts().contains("Change Language"))
        tap(R.id.layout_in_lang)
        // The last choice is Indonesian; back returns to the main screen, whose tab labels must
        // then be in that language.
        screen.onBackPressed()
        awaitScreen(MainActivity::class.java)
        AppHost.settle()
        // The extra settle lets the recreated main screen build its fragments before the labels
        // are read.
        assertTrue(texts().toString(), texts().containsAll(listOf("Dasbor", "Profil")))
    }

    @Test
    fun managerSeesAgentsTheirGroupsAndSetsAProbability() {
        signIn(MANAGER)
        openTab(R.id.menu_profile)
        assertEquals(View.VISIBLE, view<View>(R.id.layout_agent_management).visibility)
        tap(R.id.layout_management)
        awaitScreen(AgentListActivity::class.java)
        // Each name comes from a laid-out row's agent_name view, in list order.
        val names = rows(R.id.recycler_agents).map { it.findViewById<TextView>(R.id.agent_name)!!.text.toString() }
        assertEquals(listOf("Budi Hartono", "Sari Wulandari", "Andi Pratama"), names)

        // Opens the first agent's groups; it runs twice so that the second visit shows what was
        // saved.
        fun openBudi() {
            rows(R.id.recycler_agents)[0].performClick()
            awaitScreen(AgentGroupActivity::class.java)
            AppHost.settle()
        }
        openBudi()
        assertTrue(texts().contains("Budi Hartono"))
        val row = rows(R.id.recycler_agent_group)[0]
        assertEquals("50%", row.findViewById<TextView>(R.id.probability)!!.text.toString())
        row.findViewById<View>(R.id.layout_prob)!!.performClick()
        // the person picks a value in the popup the row opened
        val menu = PopupMenu(screen, row).apply { inflate(R.menu.probability_menu) }.menu
        (view<RecyclerView>(R.id.recycler_agent_group).adapter as AgentGroupAdapter).onMenuItemClick(menu.findItem(R.id._75))
        AppHost.settle()
        // Leaving and reopening the agent loads the groups again, so 75% on the return means the
        // change was stored and not only drawn.
        screen.onBackPressed()
        awaitScreen(AgentListActivity::class.java)
        AppHost.settle()
        openBudi()
        assertEquals("75%", rows(R.id.recycler_agent_group)[0].findViewById<TextView>(R.id.probability)!!.text.toString())
    }
}
