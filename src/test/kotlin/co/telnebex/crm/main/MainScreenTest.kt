/*
 * Drives the signed-in main screen through Robolectric the way a user would, then checks each
 * result against what the stub CRM server reports through its HTTP API. The helpers read views on
 * the current screen: `counts` and `serverCounts` return parallel lists of four counts, `rows` and
 * `currentRows` reach the follow-up lists, and `badge` reads the notification counter. Each test
 * starts with `signIn(AGENT)` and then moves between screens through `tap` and `awaitScreen`. Most
 * view reads come after `AppHost.settle` or `frames`, because the lists and counts are filled by
 * work still queued on the main looper.
 */
package co.telnebex.crm.main

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import apphost.AppHost
import co.telnebex.crm.AppTest
import co.telnebex.crm.R
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.modules.dashboard.followup.FollowUpPastActivity
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.modules.myleads.details.LeadDetailsActivity
import co.telnebex.crm.modules.notification.NotificationsActivity
import co.telnebex.crm.services.RunInBackgroundService
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ogaclejapan.smarttablayout.SmartTabLayout
import crmserver.CrmServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.time.Duration

/** Jobs 7-12 and 40: the main screen, its dashboard, follow-ups and notifications. */
class MainScreenTest : AppTest() {

    /** What the server answers the signed-in agent for [path] (its HTTP API, as the app calls it). */
    private fun api(path: String): JsonObject = JsonParser().parse(api("GET", path)).asJsonObject

    private fun frames() {
        // Idles the main looper five times in 20 ms steps, 100 ms in all, so posted layout passes
        // run and the RecyclerView has attached children to read.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    private fun title() = screen.findViewById<TextView>(R.id.title)!!.text.toString()

    /** Picks [label] from the dashboard's period popup, as a finger would. */
    private fun choosePeriod(label: String) {
        tap(R.id.leads_filter, 100)
        // The period list lives in the most recent popup window, not in the activity, so its
        // ListView is found by searching that window's content view.
        val list = findList(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
        // `first` throws if no entry's text equals `label`, so a mistyped period fails here rather
        // than picking a wrong row.
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(null, pos, list.adapter.getItemId(pos))
        // Waits until the in-progress count is visible again after reloading, then settles for 800
        // ms more so all four counts have arrived.
        AppHost.settleUntil { view<TextView>(R.id.count_in_progress).isShown }
        AppHost.settle(800)
    }

    /**
     * Depth-first search that returns the first ListView met in pre-order, or null when the tree
     * has none.
     */
    private fun findList(v: View): ListView? {
        if (v is ListView) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findList(v.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * The order is in progress, won, dropped, viewing; it must match the status indexes 0 to 3 in
     * `serverCounts`, since the two lists are compared position by position.
     */
    private fun counts() = listOf(R.id.count_in_progress, R.id.count_won, R.id.count_dropped, R.id.count_viewing)
        .map { view<TextView>(it).text.toString() }

    /**
     * Converts each server count to a string so the result compares directly with the TextView
     * texts from `counts`.
     */
    private fun serverCounts(period: String) = (0..3)
        .map { api("leads/count/$it?filterBy=$period").getAsJsonObject("data").get("leadCount").asInt.toString() }

    private fun rows(root: View): RecyclerView {
        val r = root.findViewById<RecyclerView>(R.id.recycler_follow_up)!!
        // Runs the main looper before returning, so callers see rows laid out for the adapter's
        // current data.
        frames()
        return r
    }

    /**
     * Reads only the attached child views, so rows scrolled out of the list are not counted.
     */
    private fun rowNames(r: RecyclerView) = (0 until r.childCount)
        .map { r.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }

    /** The lead names the server lists for follow-up [type]. */
    private fun serverFollowUps(type: String) = api("leads/followup/$type?page=1&perPage=10")
        .getAsJsonArray("data").map { it.asJsonObject.getAsJsonObject("lead").get("name").asString }

    /**
     * Null means the counter is hidden, which is different from a visible count of "0".
     */
    private fun badge(): String? = view<View>(R.id.layout_counter)
        .let { if (it.isShown) view<TextView>(R.id.notification_count).text.toString() else null }

    @Test
    fun dashboardCountsFollowThePeriodAndCardsOpenMyLeads() {
        signIn(AGENT)
        AppHost.settle()
        assertNull(latestDialog())
        assertEquals("This month", view<TextView>(R.id.leads_filter).text.toString())
        // The dashboard starts on "This month" and must match the server's `thisMonth` counts. No
        // dialog should be open, because the server version is not newer.
        assertEquals(serverCounts("thisMonth"), counts())
        choosePeriod("All")
        // These fixed numbers come from the seeded leads for the "All" period. For example, 5
        // leads are in progress and 1 is viewing.
        assertEquals(listOf("5", "2", "2", "1"), counts())
        choosePeriod("Today")
        assertEquals("Today", view<TextView>(R.id.leads_filter).text.toString())
        assertEquals(serverCounts("thisDay"), counts())
        assertEquals("1", counts()[0])
        // the choice is kept for the next start
        AppHost.launch()
        // After a relaunch the filter text still says "Today", which shows that the period choice
        // survives a restart.
        AppHost.settle()
        assertEquals("Today", view<TextView>(R.id.leads_filter).text.toString())

        tap(R.id.card_dropped, 1500)
        assertEquals("My Leads", title())
        // The dropped card opens My Leads on pager page 2, the dropped tab.
        assertEquals(2, view<ViewPager>(R.id.view_pager_my_leads).currentItem)
    }

    @Test
    fun bottomNavigationTitlesBackAndSignal() {
        signIn(AGENT)
        assertEquals("Dashboard", title())
        tap(R.id.menu_my_leads)
        assertEquals("My Leads", title())
        assertTrue(view<View>(R.id.view_pager_my_leads).isShown)
        tap(R.id.menu_profile)
        assertEquals("Profile", title())
        assertTrue(texts().contains("Budi Hartono"))
        // Back from Profile returns to the Dashboard instead of closing the app. A second back on
        // the Dashboard ends every activity.
        screen.onBackPressed()
        AppHost.settle()
        assertEquals("Dashboard", title())
        assertTrue(view<View>(R.id.switch_available).isShown)
        // Any of the three signal icons is accepted, because which one shows depends on the
        // network state at test time.
        val signal = shadowOf(view<android.widget.ImageView>(R.id.signal).drawable).createdFromResId
        assertTrue(signal in listOf(R.drawable.ic_signal_bad, R.drawable.ic_signal_warning, R.drawable.ic_signal_good))
        screen.onBackPressed()
        AppHost.settle(300)
        assertTrue(AppHost.activities.isEmpty())
    }

    private fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun newerServerVersionAsksForAnUpdate() {
        // Replaces one seeded value with a larger one and restarts the server on that seed. The
        // test then expects the app to offer an update.
        val seed = File("stubs/crm-server/seed.json").readText().replace("\"value\": \"1030105\"", "\"value\": \"1040000\"")
        val file = File.createTempFile("seed", ".json").apply { writeText(seed); deleteOnExit() }
        server.stop()
        System.setProperty("crm.seed", file.path)
        try {
            server = CrmServer.start(18080)
        } finally {
            // Cleared in `finally` so later server starts use the default seed even if this start
            // throws.
            System.clearProperty("crm.seed")
        }
        signIn(AGENT)
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        assertTrue(AppHost.texts(dialog.window!!.decorView).contains("New version available"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.settle(300)
        // The positive button must send an external intent whose data names the app's package.
        assertTrue(AppHost.external.last().data.toString().contains("co.telnebex.crm"))
    }

    @Test
    fun availabilitySwitchSetsServerStatusAndService() {
        signIn(AGENT)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the services started during sign-in, so the next `nextStartedService` returns the
        // one started by the switch.
        while (app.nextStartedService != null) { }
        assertEquals("Not available", view<TextView>(R.id.available).text.toString())

        tap(R.id.switch_available, 2000)
        // Turning the switch on must set `availableStatus` to 1 on the server. Turning it off
        // later must set it to 0.
        assertEquals(1, api("agents/status").getAsJsonObject("data").get("availableStatus").asInt)
        assertTrue(view<Switch>(R.id.switch_available).isChecked)
        assertEquals("Available", view<TextView>(R.id.available).text.toString())
        assertFalse(view<View>(R.id.unavailable_text).isShown)
        // Going available must also register the device and post the activity status, both with a
        // 200 answer.
        assertTrue(server.log().any { it.startsWith("POST /user-devices/add -> 200") })
        assertTrue(server.log().any { it.startsWith("POST /activity-status -> 200") })
        val started = app.nextStartedService!!
        assertEquals(RunInBackgroundService::class.java.name, started.component!!.className)
        // The background service is started with the foreground-start action and stopped again
        // when the agent goes unavailable.
        assertEquals(KeyConstants.START_FOREGROUND_SERVICE, started.action)

        tap(R.id.switch_available, 2000)
        assertEquals(0, api("agents/status").getAsJsonObject("data").get("availableStatus").asInt)
        assertEquals("Not available", view<TextView>(R.id.available).text.toString())
        assertTrue(view<View>(R.id.unavailable_text).isShown)
        assertEquals(RunInBackgroundService::class.java.name, app.nextStoppedService!!.component!!.className)
    }

    @Test
    fun followUpTabsListTheServersFollowUpsOnceAndOpenTheLead() {
        signIn(AGENT)
        val pager = view<ViewPager>(R.id.view_pager_follow_up)
        val tabs = view<SmartTabLayout>(R.id.tab_layout_follow_up)
        val types = listOf("today", "tomorrow", "later", "overdue")
        // twice round, so every tab is shown again after another
        repeat(2) { for ((i, type) in types.withIndex()) {
            tabs.getTabAt(i).performClick()
            AppHost.settle(1200)
            val list = currentRows(pager, i)
            val expected = serverFollowUps(type)
            // Going round the tabs twice catches a list that adds the server's rows again each
            // time its tab reappears. The adapter count must equal the server's count on every
            // visit.
            assertEquals(type, expected.size, list.adapter!!.itemCount)
            val names = rowNames(list)
            assertEquals(type, expected.size, names.size)
            // Row text only has to end with the lead name, since a row may show more before it.
            // `zip` could hide a size difference, but both sizes are asserted equal just above.
            assertTrue("$type: $names", names.zip(expected).all { (row, lead) -> row.endsWith(lead) })
        } }
        // After the loop the overdue tab, index 3, is the selected one.
        val list = currentRows(pager, 3)
        val name = serverFollowUps("overdue").first()
        list.getChildAt(0).performClick()
        awaitScreen(LeadDetailsActivity::class.java)
        assertTrue(AppHost.settleUntil { texts().contains(name) })
    }

    @Test
    fun aFollowUpIsMarkedDoneFromTheList() {
        signIn(AGENT)
        val pager = view<ViewPager>(R.id.view_pager_follow_up)
        val count = serverFollowUps("today").size
        // The toggle is on the first row of today's tab, and it must be visible before it is
        // clicked.
        val toggle = currentRows(pager, 0).getChildAt(0).findViewById<View>(R.id.checked)!!
        assertTrue(toggle.isShown)
        toggle.performClick()
        AppHost.settle(300)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.settle()
        // After confirming, the first of today's follow-ups has `followUpStatus` 2 on the server,
        // while the row count stays as before.
        val first = api("leads/followup/today?page=1&perPage=10").getAsJsonArray("data")[0].asJsonObject
        assertEquals(2, first.get("followUpStatus").asInt)
        assertEquals(count, currentRows(pager, 0).adapter!!.itemCount)
    }

    @Test
    fun offlineSheetShowsFromTheMainThreadAndTheScreenLetsGoOfItsCallback() {
        signIn(AGENT)
        val cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // With no active network, the notifications screen registers exactly one network callback;
        // `single` throws if there are none or several.
        cm.setActiveNetworkInfo(null)
        tap(R.id.notification, 1500)
        awaitScreen(NotificationsActivity::class.java)
        val callback = cm.networkCallbacks.single()
        val shown = ShadowDialog.getShownDialogs().size
        // the system reports the lost network on its own thread
        var error: Throwable? = null
        // Calls `onLost` from a new thread and keeps any exception. If the sheet is shown off the
        // main thread, `error` is set and the test fails.
        Thread { try { callback.onLost(ShadowNetwork.newInstance(1)) } catch (e: Throwable) { error = e } }.apply { start(); join() }
        AppHost.settle(300)
        assertNull(error)
        // Exactly one more dialog must have been shown after the main looper settled.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
        screen.onBackPressed()
        awaitScreen(MainActivity::class.java)
        // Leaving the screen must unregister its callback.
        assertFalse(callback in cm.networkCallbacks)
    }

    /** The rows of the follow-up tab at [index]. */
    private fun currentRows(pager: ViewPager, index: Int): RecyclerView {
        // The follow-up pages are child fragments of whatever fragment fills `flContainer`.
        val fm = (screen as MainActivity).supportFragmentManager.findFragmentById(R.id.flContainer)!!.childFragmentManager
        // Picks the visible page by state (resumed, with a shown view) rather than by position.
        // The following assertion then ties it to the requested tab index.
        val fragment = fm.fragments.first { it.isResumed && it.view != null && it.view!!.isShown }
        assertEquals(index, pager.currentItem)
        return rows(fragment.requireView())
    }

    @Test
    fun pastFollowUpsListOnceAndOpenTheLead() {
        signIn(AGENT)
        tap(R.id.follow_up_past, 1500)
        awaitScreen(FollowUpPastActivity::class.java)
        val names = serverFollowUps("past")
        // The seed holds four past follow-ups. The second row is opened and then left, and the
        // list must still hold four rows after returning.
        assertEquals(4, names.size)
        var list = rows(screen.window.decorView)
        assertEquals(names.size, list.adapter!!.itemCount)
        list.getChildAt(1).performClick()
        awaitScreen(LeadDetailsActivity::class.java)
        assertTrue(AppHost.settleUntil { texts().contains(names[1]) })
        screen.onBackPressed()
        awaitScreen(FollowUpPastActivity::class.java)
        AppHost.settle(1200)
        list = rows(screen.window.decorView)
        assertEquals(names.size, list.adapter!!.itemCount)
    }

    @Test
    fun notificationsShowUnreadAndATapReadsAndOpensTheLead() {
        signIn(AGENT)
        // Two unread notifications show as "2" on the badge. Three notifications exist in all.
        assertEquals("2", badge())
        tap(R.id.notification, 1500)
        awaitScreen(NotificationsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_notifications)!!
        frames()
        assertEquals(3, list.adapter!!.itemCount)
        assertTrue(texts().containsAll(listOf("New lead", "Follow up today", "Viewing today")))
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.title).text == "Viewing today" }
        // `read_status` is visible on an unread row. Opening the row must mark it read on the
        // server, leaving 1 unread, and the badge shows "1" once the main screen settles.
        assertTrue(row.findViewById<View>(R.id.read_status).isShown)
        row.performClick()
        awaitScreen(LeadDetailsActivity::class.java)
        assertTrue(AppHost.settleUntil { texts().contains("Bayu Saputra") })
        assertEquals(1, api("leads/notifications/unread-count").get("data").asInt)
        screen.onBackPressed()
        awaitScreen(NotificationsActivity::class.java)
        AppHost.settle()
        screen.onBackPressed()
        awaitScreen(MainActivity::class.java)
        AppHost.settle()
        assertEquals("1", badge())
    }
}
