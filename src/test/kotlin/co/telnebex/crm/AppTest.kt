package co.telnebex.crm

import android.app.Activity
import android.view.View
import android.widget.EditText
import apphost.AppHost
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.modules.auth.verification.VerifyPhoneNumberActivity
import co.telnebex.crm.modules.main.MainActivity
import crmserver.CrmServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Base of the app's tests: each test gets a freshly seeded CRM stand-in server and the app as
 * Android starts it (AppHost plays Android's part).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        const val MANAGER = "+6281100000001"
        const val AGENT = "+6281200000002"
    }

    lateinit var server: CrmServer

    @Before
    fun startServer() {
        server = CrmServer.start(18080)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** The code the server last wrote to its log for [phone], as a person reads it there. */
    fun otpFor(phone: String): String = server.log().last { it.startsWith("OTP for $phone:") }.takeLast(4)

    /** Calls the server's HTTP API as the signed-in agent. */
    fun api(method: String, path: String, form: Map<String, String> = emptyMap()): String {
        val c = URL("http://127.0.0.1:18080/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer " + LocalData.token)
        if (form.isNotEmpty()) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray())
        }
        return c.inputStream.bufferedReader().readText()
    }

    /** The screen on top. */
    val screen: Activity get() = AppHost.current

    /** What the screen on top shows. */
    fun texts(): List<String> = AppHost.texts(screen.window.decorView)

    fun <T : View> view(id: Int): T = screen.findViewById<T>(id)!!

    /** Taps the view and lets the app settle. */
    fun tap(id: Int, millis: Long = 1000) {
        view<View>(id).performClick()
        AppHost.settle(millis)
    }

    fun type(id: Int, text: String) {
        view<EditText>(id).setText(text)
    }

    /** Waits until the screen on top is of [type]. */
    fun awaitScreen(type: Class<out Activity>) {
        assertTrue("expected ${type.simpleName}, got ${screen.javaClass.simpleName}",
            AppHost.settleUntil { type.isInstance(screen) })
    }

    /** Types [phone] on the login screen and continues to the verification screen. */
    fun requestOtp(phone: String) {
        type(R.id.phone, phone.removePrefix("+62"))
        tap(R.id.btn_continue, 300)
        awaitScreen(VerifyPhoneNumberActivity::class.java)
    }

    fun enterOtp(code: String) {
        listOf(R.id.first, R.id.second, R.id.third, R.id.fourth).forEachIndexed { i, id -> type(id, code[i].toString()) }
        tap(R.id.btn_confirm, 300)
    }

    /** Signs [phone] in from the app's start through the login and verification screens. */
    fun signIn(phone: String = AGENT, onboardingSeen: Boolean = true): Activity {
        AppHost.launch()
        LocalData.isHasShowOnBoarding(onboardingSeen)
        requestOtp(phone)
        enterOtp(otpFor(phone))
        if (onboardingSeen) {
            awaitScreen(MainActivity::class.java)
            AppHost.settle()
        }
        return screen
    }
}
