package co.telnebex.crm.main

import android.app.KeyguardManager
import apphost.AppHost
import co.telnebex.crm.AppTest
import co.telnebex.crm.R
import co.telnebex.crm.modules.incomingleads.IncomingLeadActivity
import co.telnebex.crm.modules.incomingleads.leadprofile.LeadProfileActivity
import com.onesignal.OSNotification
import com.onesignal.OSNotificationPayload
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Job 1 beyond StartAndSignInTest: the start reopens an accepted lead that still waits for an action. */
class StartTest : AppTest() {

    /** The phone is locked and plays the ringtone, as when an offer rings. */
    @Before
    fun lockPhone() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    /** The push service delivering the server's offer of lead 120 to the app's registered handler. */
    private fun receiveOffer() {
        val builder = OneSignal.getCurrentOrNewInitBuilder()
        val handler = builder.javaClass.getDeclaredField("mNotificationReceivedHandler")
            .apply { isAccessible = true }.get(builder) as OneSignal.NotificationReceivedHandler
        val data = JSONObject().put("lead_id", "120").put("lead_name", "Taufik Hidayat")
            .put("lead_address", "Jl. Pondok Indah 7, Jakarta").put("lead_price", "Rp 1.5 M").put("timestamp", "2026-12-17 10:00:00")
            .put("projectName", "Green Garden Residence").put("projectId", "1")
        handler.notificationReceived(OSNotification().apply { payload = OSNotificationPayload().apply { additionalData = data } })
        AppHost.settle()
    }

    @Test
    fun startReopensTheAcceptedLeadUntilAnActionIsLogged() {
        signIn(AGENT)
        receiveOffer()
        awaitScreen(IncomingLeadActivity::class.java)
        tap(R.id.btn_accept)
        awaitScreen(LeadProfileActivity::class.java)
        AppHost.launch()
        awaitScreen(LeadProfileActivity::class.java)
        assertTrue(texts().toString(), AppHost.settleUntil { texts().contains("Taufik Hidayat") })
    }
}
