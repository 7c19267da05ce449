/*
 * Exercises lead offers that arrive by push. The tests call the push handlers the app registered
 * with OneSignal, then follow the ringing screen through its countdown, accept, decline and the
 * accepted lead's profile. Before each test the keyguard is set locked and the media player shadow
 * is given media info, so the ringing screen can play its tone. Pushes are built as OSNotification
 * objects that carry the offer's fields in additionalData or a launch URL. advance moves the
 * looper clock so the countdown runs without real waiting.
 */
package co.telnebex.crm.incoming

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import apphost.AppHost
import co.telnebex.crm.AppTest
import co.telnebex.crm.CrmApp
import co.telnebex.crm.R
import co.telnebex.crm.modules.incomingleads.IncomingLeadActivity
import co.telnebex.crm.modules.incomingleads.decline.DeclineLeadActivity
import co.telnebex.crm.modules.incomingleads.leadprofile.LeadProfileActivity
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.modules.myleads.details.LeadDetailsActivity
import co.telnebex.crm.modules.myleads.details.actionlogs.create.CreateLogActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.onesignal.OSNotification
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OSNotificationPayload
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 13-17: lead offers by push, the ringing screen, accept, decline, the accepted lead's profile. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IncomingLeadTest : AppTest() {

    /** The phone is locked, as when an offer rings (the ringing screen asks to dismiss the lock); its player plays the ringtone. */
    @Before
    fun lockPhone() {
        // Every media source gets info of 1000 ms duration and no preparation delay, so the player
        // can prepare and play the ringtone.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    /** The offer the stand-in server holds for the agent: lead 120. */
    private fun offer(id: String = "120") = JSONObject()
        .put("lead_id", id).put("lead_name", "Taufik Hidayat").put("lead_address", "Jl. Pondok Indah 7, Jakarta")
        .put("lead_price", "Rp 1.5 M").put("timestamp", "2026-12-17 10:00:00")
        .put("projectName", "Green Garden Residence").put("projectId", "1")

    /** The handler the app registered with OneSignal under that builder field. */
    private fun handler(field: String): Any {
        val builder = OneSignal.getCurrentOrNewInitBuilder()
        // Reads a private field of OneSignal's init builder by reflection; the !! fails the test
        // at once if the app registered no handler under that field.
        return builder.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(builder)!!
    }

    private fun notification(data: JSONObject?, launchUrl: String? = null) = OSNotification().apply {
        // launchURL stays null unless one is given; received pushes here carry only data, while
        // opened pushes may carry a URL instead.
        payload = OSNotificationPayload().apply { additionalData = data; launchURL = launchUrl }
    }

    /** The push service delivering a push to the app. */
    private fun receivePush(data: JSONObject) {
        (handler("mNotificationReceivedHandler") as OneSignal.NotificationReceivedHandler).notificationReceived(notification(data))
        AppHost.settle()
    }

    /** The person tapping a push. */
    private fun openPush(data: JSONObject?, launchUrl: String?) {
        val result = OSNotificationOpenResult().apply { notification = notification(data, launchUrl) }
        (handler("mNotificationOpenedHandler") as OneSignal.NotificationOpenedHandler).notificationOpened(result)
        AppHost.settle()
    }

    private fun ringingText(id: Int) = view<TextView>(id).text.toString()

    /** Drawn pixels of the countdown ring that are not its grey track. */
    private fun barPixels(): Int {
        val bar = view<View>(R.id.bar_timer)
        // The bitmap has the bar's laid-out size; the native graphics mode set on the class makes
        // draw put real pixels into it.
        val bitmap = Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888)
        bar.draw(Canvas(bitmap))
        var n = 0
        for (x in 0 until bitmap.width) for (y in 0 until bitmap.height) {
            val p = bitmap.getPixel(x, y)
            // ushr 24 gives the alpha byte unsigned, and a pixel counts when it is more than half
            // opaque and its RGB is not the track grey. For example, 0xFF3366FF counts, while
            // 0xFFCCCCCC and 0x40FF0000 do not.
            if (p ushr 24 > 0x80 && p and 0xFFFFFF != 0xCCCCCC) n++
        }
        return n
    }

    private fun advance(seconds: Long) {
        // Moves the main looper's clock by whole seconds, which runs the countdown's scheduled
        // ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        AppHost.settle(200)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** Signs the agent in, rings an offer and accepts it, up to the lead's profile. */
    private fun acceptAnOffer() {
        signIn(AGENT)
        receivePush(offer())
        awaitScreen(IncomingLeadActivity::class.java)
        tap(R.id.btn_accept)
        awaitScreen(LeadProfileActivity::class.java)
    }

    /** Job 1: the app's start reopens an accepted lead that still waits for an action. */
    @Test
    fun startReopensTheAcceptedLeadUntilAnActionIsLogged() {
        acceptAnOffer()
        // Launching again while the accepted lead still lacks an action lands on its profile, not
        // on main.
        AppHost.launch()
        awaitScreen(LeadProfileActivity::class.java)
        // settleUntil is asserted because the profile fills in the lead's name after the screen
        // opens.
        assertTrue(texts().toString(), AppHost.settleUntil { texts().contains("Taufik Hidayat") })
    }

    @Test
    fun receivedPushRingsWithCountdownThatFillsTheBar() {
        signIn(AGENT)
        receivePush(offer())
        awaitScreen(IncomingLeadActivity::class.java)
        // The view with id address shows the offer's lead_name.
        assertEquals("Taufik Hidayat", ringingText(R.id.address))
        assertEquals("Project: Green Garden Residence", ringingText(R.id.project))
        val first = ringingText(R.id.timer)
        // Any reading from 00:40 to 00:45 passes, so the check holds however many seconds went by
        // before the screen was read.
        assertTrue(first, first.matches(Regex("00:4[0-5]")))
        val before = barPixels()
        advance(20)
        val later = ringingText(R.id.timer)
        // After 20 seconds the reading has dropped by 20: 00:45 becomes 00:25, and 00:40 becomes
        // 00:20.
        assertTrue(later, later.matches(Regex("00:2[0-5]")))
        // More than 100 extra counted pixels mean the ring has grown as time passed.
        assertTrue("bar $before -> ${barPixels()}", barPixels() > before + 100)
        // when the countdown ends the screen closes
        advance(30)
        // Fifty seconds in total outlast the countdown, so the ringing screen has closed back to
        // main.
        awaitScreen(MainActivity::class.java)
    }

    @Test
    fun acceptOpensProfileThatHoldsTheAgentUntilAnActionIsLogged() {
        acceptAnOffer()
        // The phone number arrives after the screen opens, so the test waits for it before
        // checking all three texts.
        AppHost.settleUntil { texts().contains("+6285711110120") }
        assertTrue(texts().toString(), texts().containsAll(listOf("Taufik Hidayat", "+6285711110120", "taufik.hidayat@example.com")))
        assertEquals(listOf(screen), AppHost.activities) // the ringing screen is gone

        // Back on an accepted lead with no logged action stays on the profile and shows the
        // please_do_action toast.
        screen.onBackPressed()
        AppHost.settle(300)
        assertTrue(screen is LeadProfileActivity)
        assertEquals(screen.getString(R.string.please_do_action), toast())

        // log a WhatsApp contact: the app opens WhatsApp, the agent comes back and fills the log
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        tap(R.id.fab_whatsapp)
        val whatsapp = AppHost.external.last()
        // Returns RESULT_OK for the intent the app launched, as when the agent comes back, and
        // that result opens the log form.
        shadowOf(screen).receiveResult(whatsapp, Activity.RESULT_OK, null)
        awaitScreen(CreateLogActivity::class.java)
        val reminder = view<View>(R.id.reminder)
        reminder.findViewById<CheckBox>(R.id.checkbox).performClick()
        for (field in listOf(R.id.date, R.id.time)) {
            // Each field opens a dialog whose positive button is pressed, keeping the dialog's
            // preset date or time.
            reminder.findViewById<View>(field).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppHost.settle(100)
        }
        tap(R.id.btn_save)
        // Saving may come back to the profile; if so, back now leaves it, because an action has
        // been logged.
        if (AppHost.settleUntil { screen is LeadProfileActivity }) screen.onBackPressed()
        awaitScreen(MainActivity::class.java)

        view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.menu_my_leads
        assertTrue(texts().toString(), AppHost.settleUntil { texts().contains("Taufik Hidayat") })
    }

    @Test
    fun declineAsksForAReasonAndTheOfferIsGone() {
        signIn(AGENT)
        receivePush(offer())
        awaitScreen(IncomingLeadActivity::class.java)
        tap(R.id.decline)
        awaitScreen(DeclineLeadActivity::class.java)
        val spinner = view<Spinner>(R.id.spinner_reason)
        // The reasons load after the screen opens, and waiting for an adapter avoids reading an
        // empty spinner.
        AppHost.settleUntil { spinner.adapter != null }
        val reasons = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }
        assertEquals(listOf("Outside my area", "Too many leads right now", "Not available today", "Project I do not handle"), reasons)
        // Index 2 is the third reason, Not available today.
        spinner.setSelection(2)
        type(R.id.other_reason, "On leave")
        tap(R.id.btn_submit)
        assertEquals(screen.getString(R.string.decline_lead_succeed), toast())
        awaitScreen(MainActivity::class.java)

        // the server no longer offers it: a late push for it does not ring
        receivePush(offer())
        assertFalse(AppHost.activities.any { it is IncomingLeadActivity })
    }

    @Test
    fun pushWithNoScreenOpenLaunchesTheAppOntoTheOffer() {
        signIn(AGENT)
        // Finishing every activity leaves the app with no screen, which activityReferences
        // confirms as 0 before the push.
        AppHost.activities.forEach { it.finish() }
        AppHost.settle(300)
        assertEquals(0, CrmApp.activityReferences)
        receivePush(offer())
        awaitScreen(IncomingLeadActivity::class.java)
        assertEquals("Taufik Hidayat", ringingText(R.id.address))
        // The push opens main beneath the ringing screen, so closing the offer returns to the app
        // rather than leaving it.
        assertTrue(AppHost.activities.first() is MainActivity)
        // Exactly one ringing screen shows that the offer was not opened twice.
        assertEquals(1, AppHost.activities.count { it is IncomingLeadActivity })
        // The server log shows the app asked for the offer's timer reset when it opened from no
        // screen.
        assertTrue(server.log().any { it.contains("/timer/reset") })
    }

    @Test
    fun openedPushOpensTheLinkedLeadOrTheOffer() {
        signIn(AGENT)
        // A push with no data and a leads_id in its launch URL opens that lead's details.
        openPush(null, "crm://leads?leads_id=101")
        awaitScreen(LeadDetailsActivity::class.java)
        assertTrue(texts().toString(), AppHost.settleUntil { texts().contains("Rina Kusuma") })

        // A tapped push that carries offer data opens the ringing screen instead.
        openPush(offer(), null)
        awaitScreen(IncomingLeadActivity::class.java)
        assertEquals("Taufik Hidayat", ringingText(R.id.address))
    }
}
