/*
 * Tests a lead's action logs: listing and paging them, creating logs of each kind, scheduling
 * follow-ups and visits, editing, marking done and status changes. Before each test DeviceStore is
 * registered under the call_log, sms and gallery.test authorities, and it answers queries from the
 * calls and sms lists that a test fills first. The tests open a lead through MyLeadsBase helpers
 * and open the log form from the logs fragment. They fill the form through spinners and picker
 * dialogs, then save and check both the shown rows and the server's JSON from api.
 */
package co.telnebex.crm.logs

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import apphost.AppHost
import co.telnebex.crm.R
import co.telnebex.crm.data.LocalData
import co.telnebex.crm.modules.myleads.details.LeadDetailsActivity
import co.telnebex.crm.modules.myleads.details.actionlogs.ActionLogsFragment
import co.telnebex.crm.modules.myleads.details.actionlogs.create.CreateLogActivity
import co.telnebex.crm.modules.myleads.details.actionlogs.details.LogDetailsActivity
import co.telnebex.crm.myleads.MyLeadsBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Plays the phone's call log, SMS store and gallery for the app. */
class DeviceStore : ContentProvider() {
    companion object {
        /**
         * Shared by every provider instance and by the tests, which add rows before the app
         * queries; device() empties them before each test.
         */
        val calls = ArrayList<Array<Any?>>()
        val sms = ArrayList<Array<Any?>>()
    }

    override fun onCreate() = true
    /**
     * The authority alone picks the cursor; projection, selection and sort order are ignored, so
     * every query gets all rows in insertion order.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor = when (uri.authority) {
        "call_log" -> MatrixCursor(arrayOf("number", "type", "date", "duration")).apply { calls.forEach { addRow(it) } }
        "sms" -> MatrixCursor(arrayOf("address", "person", "creator", "_id", "body", "read", "type", "date")).apply { sms.forEach { addRow(it) } }
        else -> MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf<Any?>("/sdcard/house.png")) }
    }
    override fun getType(uri: Uri): String? = null
    /**
     * Writes are refused: insert gives null, and delete and update report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Jobs 30-36: a lead's action logs, logging actions, follow-up and visit, log details, editing and marking done. */
class LogsTest : MyLeadsBase() {
    /**
     * The content URI the image picker hands back; device() serves PNG bytes for it.
     */
    private val image = Uri.parse("content://gallery.test/images/1")

    @Before
    fun device() {
        // Empties the rows a previous test added.
        DeviceStore.calls.clear(); DeviceStore.sms.clear()
        // Registers the same provider class once for each authority the app reads.
        listOf("call_log", "sms", "gallery.test").forEach { Robolectric.setupContentProvider(DeviceStore::class.java, it) }
        // A 4 by 4 bitmap compressed to PNG gives real image bytes for uploads.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Opening the image URI through the content resolver then yields a fresh stream of those
        // bytes each time.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().contentResolver)
            .registerInputStreamSupplier(image) { ByteArrayInputStream(png) }
    }

    private fun logs(): ActionLogsFragment =
        (screen as LeadDetailsActivity).supportFragmentManager.fragments.filterIsInstance<ActionLogsFragment>().single()

    private fun logRows(): List<View> {
        // Only laid-out children are read, so the count is the rows the list has bound, not the
        // adapter's size.
        val list = logs().requireView().findViewById<RecyclerView>(R.id.recycler_logs)!!
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Each row becomes its list of texts; index 1 holds the action name in the checks below.
     */
    private fun rowTexts() = logRows().map { AppHost.texts(it) }

    private fun postJson(path: String, json: String): String {
        val c = URL("http://127.0.0.1:18080/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer " + LocalData.token)
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.write(json.toByteArray())
        // Returns the response body, and the listing test cuts the new log's id out of its "data"
        // field.
        return c.inputStream.bufferedReader().readText()
    }

    private fun section(id: Int): View = view(id)

    /** Ticks the section's box and picks a date and time through its pickers. */
    private fun schedule(sectionId: Int, date: String, time: String) {
        val s = section(sectionId)
        // Sections without a checkbox skip this step, and an already ticked box is left alone,
        // since a click would untick it.
        s.findViewById<CheckBox>(R.id.checkbox)?.let { if (it.visibility == View.VISIBLE && !it.isChecked) it.performClick() }
        s.findViewById<View>(R.id.date).performClick()
        // The date text is split on dashes, and the month goes into the picker minus 1 because
        // DatePicker months start at 0, so month 6 is set as 5.
        val (y, m, d) = date.split("-").map { it.toInt() }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(y, m - 1, d); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        s.findViewById<View>(R.id.time).performClick()
        val (h, min) = time.split(":").map { it.toInt() }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(h, min); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        AppHost.settle(200)
    }

    private fun pickAction(name: String) {
        val spinner = view<Spinner>(R.id.spinner_action_log)
        // Matches the item by equality with the name; first fails the test if the action is
        // missing.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == name })
        AppHost.settle(300)
    }

    private fun attachImage() {
        tap(R.id.upload_files, 200)
        // Answers the last intent the app launched with RESULT_OK and the gallery URI, as if the
        // person had picked that image.
        shadowOf(screen).receiveResult(AppHost.external.last(), android.app.Activity.RESULT_OK, Intent().setData(image))
        AppHost.settle(200)
    }

    private fun openLogForm(): CreateLogActivity {
        logs().requireView().findViewById<View>(R.id.btn_create_log).performClick()
        awaitScreen(CreateLogActivity::class.java)
        return screen as CreateLogActivity
    }

    private fun save(back: Class<out android.app.Activity> = LeadDetailsActivity::class.java) {
        tap(R.id.btn_save)
        // Waits for the screen the save should return to, which is lead details unless the caller
        // names another.
        awaitScreen(back)
        AppHost.settle()
    }

    /**
     * Recomputed on each read as ISO year-month-day text, the form that schedule splits and that
     * the server echoes as actionDate.
     */
    private val tomorrow get() = java.time.LocalDate.now().plusDays(1).toString()

    @Test
    fun theLogsTabListsTheServersLogsAndPagesOnScroll() {
        openLead("Rina Kusuma")
        // Creates notes n1 to n11 through the server and keeps each new id, cut from the
        // "data":"…" part of the response.
        val ids = (1..11).map { postJson("leads/logs/update-notes", """{"leadId":"101","actionId":1,"actionString":"n$it"}""").substringAfter("\"data\":\"").substringBefore("\"") }
        // Marks n6, the sixth note, as done.
        api("PUT", "leads/action-log/${ids[5]}/mark-is-done")
        // Leaving and reopening the lead reloads its logs, including the new ones.
        screen.onBackPressed()
        AppHost.settle()
        rows(0).first { it.findViewById<TextView>(R.id.tvName)!!.text == "Rina Kusuma" }.performClick()
        awaitScreen(LeadDetailsActivity::class.java)
        AppHost.settle()
        // The first page shows ten rows, newest first, so n11 is at the top.
        assertEquals(10, logRows().size)
        assertTrue(rowTexts().first().toString(), rowTexts().first().contains("n11"))
        val scroll = logs().requireView().findViewById<NestedScrollView>(R.id.nested_scrollview)!!
        // Scrolling to the end of the content loads the next page and raises the bound rows to 15.
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight)
        AppHost.settle()
        // With the newest first, n11 down to n6 take rows 0 to 5, which is why the done flag is
        // expected at index 5.
        assertEquals(15, logRows().size)
        // Paging rebinds the rows; the done flag stays on n6 and the seed's done follow-up alone.
        assertEquals(listOf(5, 14), logRows().withIndex().filter { it.value.findViewById<View>(R.id.tvFlag)!!.visibility == View.VISIBLE }.map { it.index })
        // Seeded entries also appear after paging, among them the acceptance log and a call.
        assertTrue(rowTexts().toString(), rowTexts().map { it[1] }.containsAll(listOf("Lead accepted by Budi Hartono", "Call")))
    }

    @Test
    fun aFirstNoteWithReminderAndImageReplacesTheEmptyState() {
        openLead("Putri Ayu")
        // Reads the empty-state view's visibility, checked before and after the first log.
        fun empty() = logs().requireView().findViewById<View>(R.id.empty_logs)!!.visibility
        assertEquals(View.VISIBLE, empty())
        openLogForm()
        pickAction("Follow Up")
        // Choosing Follow Up shows only its own section; the reminder and site visit sections stay
        // hidden.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf(R.id.reminder, R.id.follow_up, R.id.tvSiteVisit).map { section(it).visibility })
        pickAction("Note")
        type(R.id.notes, "Wants a brochure")
        // The note gets a reminder for tomorrow at 10:30 through the date and time pickers.
        schedule(R.id.reminder, tomorrow, "10:30")
        attachImage()
        save()
        assertEquals(View.GONE, empty())
        // The single row shows the notes heading and the Note action as its first two texts.
        assertEquals(listOf(listOf(string(R.string.notes), "Note")), rowTexts().map { it.take(2) })
        val log = api("GET", "leads/105/logs")
        // The server's record must hold the notes, tomorrow as actionDate, the time with seconds,
        // and a stored file path.
        assertTrue(log, log.contains("Wants a brochure") && log.contains("\"actionDate\":\"$tomorrow\"") && log.contains("10:30:00") && log.contains("/files/"))
    }

    @Test
    fun callMessageAndWhatsappLogsCarryTheDevicesLastRecords() {
        val now = System.currentTimeMillis()
        // Call rows follow the provider's columns: number, type, date in epoch milliseconds and
        // duration in seconds. Type 2 is an outgoing call a minute ago, and type 1 is an older
        // incoming one.
        DeviceStore.calls.add(arrayOf("+6285711110102", "2", (now - 60000).toString(), "95"))
        DeviceStore.calls.add(arrayOf("+6285711110102", "1", (now - 900000).toString(), "10"))
        // An inbox SMS (type 1) whose address is written in local form with a leading 0, unlike
        // the +62 form of the call rows.
        DeviceStore.sms.add(arrayOf("085711110102", null, null, "7", "See you at the site", "1", "1", now.toString()))
        openLead("Hendra Wijaya")
        // The permissions are granted before the log form opens, so its queries of the call log
        // and the SMS store are allowed.
        shadowOf(screen.application).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS)
        openLogForm()
        pickAction("Call")
        // The most recent call, the outgoing one lasting 95 seconds, is the one shown.
        assertTrue(texts().toString() + DeviceStore.calls.size, texts().any { it.contains("OUTGOING") && it.contains("95 seconds") })
        type(R.id.notes, "Called about price")
        save()
        openLogForm()
        pickAction("Message")
        assertTrue(texts().toString(), texts().any { it.contains("See you at the site") })
        type(R.id.notes, "Texted")
        save()
        openLogForm()
        pickAction("Whatsapp")
        type(R.id.notes, "Chatted")
        save()
        val logs = api("GET", "leads/102/logs")
        // The saved call log carries the call's duration, and the message log carries the SMS
        // body.
        assertTrue(logs, logs.contains("\"callDuration\":\"95\"") && logs.contains("See you at the site"))
        assertTrue(logs, logs.contains("Called about price") && logs.contains("Texted") && logs.contains("Chatted"))
        // The list is newest first, so the three logs appear in the reverse of their saving order.
        assertEquals(listOf("Whatsapp", "Message", "Call"), rowTexts().take(3).map { it[1] })
    }

    @Test
    fun followUpAndSiteVisitFromTheDetailsStoreTheirDateAndTime() {
        openLead("Lina Marlina")
        // The actions button opens its menu before the follow-up button can be tapped.
        tap(R.id.fab_actions, 200)
        tap(R.id.fab_follow_up)
        awaitScreen(CreateLogActivity::class.java)
        // Opening from the follow-up button shows the follow-up section directly.
        assertEquals(View.VISIBLE, section(R.id.follow_up).visibility)
        schedule(R.id.follow_up, tomorrow, "09:15")
        save()
        // After saving, the details show a follow-up box that carries the chosen date.
        val box = view<View>(R.id.layout_follow_up)
        assertEquals(View.VISIBLE, box.visibility)
        assertEquals(tomorrow, box.findViewById<TextView>(R.id.date).text.toString())
        tap(R.id.fab_actions, 200)
        tap(R.id.fabSiteVisit)
        awaitScreen(CreateLogActivity::class.java)
        assertEquals(View.VISIBLE, section(R.id.tvSiteVisit).visibility)
        schedule(R.id.tvSiteVisit, tomorrow, "14:00")
        save()
        assertEquals(tomorrow, view<View>(R.id.layout_viewing).findViewById<TextView>(R.id.date).text.toString())
        // The server's follow-ups for tomorrow now include this lead.
        assertTrue(api("GET", "leads/followup/tomorrow").contains("Lina Marlina"))
    }

    /** Picks the status row at [position] from the details' status button and saves it. */
    private fun changeStatus(position: Int) {
        tap(R.id.btn_update_status)
        awaitScreen(co.telnebex.crm.modules.myleads.updateleadstatus.UpdateLeadsActivity::class.java)
        AppHost.settle()
        val list = view<RecyclerView>(R.id.recycler_status)
        // A holder is found only for laid-out rows, so the list scrolls to the position first;
        // otherwise the !! fails the test.
        list.scrollToPosition(position)
        AppHost.settle(200)
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.radio_status)!!.performClick()
        tap(R.id.btn_save)
        // Saving the status goes on to the log form, where the caller fills in and saves the log.
        awaitScreen(CreateLogActivity::class.java)
        AppHost.settle(300)
    }

    @Test
    fun dropAndFinishViewingSaveALogAndChangeTheStatus() {
        openLead("Agus Salim")
        changeStatus(6) // "Not interested", under Dropped
        // The status change preselects the matching action in the log form.
        assertEquals("Dropped", view<Spinner>(R.id.spinner_action_log).selectedItem)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.reminder, R.id.follow_up).map { section(it).visibility })
        type(R.id.notes, "Bought elsewhere")
        save()
        // The lead's data now holds the new status and the Drop group.
        assertTrue(leadJson(104), leadJson(104).contains("Not interested") && leadJson(104).contains("\"Drop\""))
        changeStatus(10) // "Viewing finished"
        assertEquals("Finish Viewing", view<Spinner>(R.id.spinner_action_log).selectedItem)
        type(R.id.notes, "Liked the show unit")
        save()
        assertTrue(leadJson(104), leadJson(104).contains("Viewing finished"))
        // Both notes reach the server's log list for the lead.
        val logs = api("GET", "leads/104/logs")
        assertTrue(logs, logs.contains("Bought elsewhere") && logs.contains("Liked the show unit"))
    }

    @Test
    fun aLogsDetailsShowItsDataAndSavingChangesItsNotesAndTime() {
        openLead("Rina Kusuma")
        // Opens the log in the first row, whose notes the next check expects.
        logRows().first().performClick()
        awaitScreen(LogDetailsActivity::class.java)
        AppHost.settle()
        assertTrue(texts().toString(), texts().contains("Call back about the corner unit"))
        type(R.id.notes, "Call back on Friday")
        view<TextView>(R.id.time).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(16, 45); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // The picker's 16:45 is expected to be stored as 16:45:00 on the server.
        tap(R.id.btn_save)
        // Reads log 204 directly from the server to check what was saved.
        val log = api("GET", "leads/logs/204")
        assertTrue(log, log.contains("Call back on Friday") && log.contains("16:45:00"))
    }

    @Test
    fun saveOnALogThatDidNotLoadDoesNothing() {
        openLead("Rina Kusuma")
        // Deleting the lead on the server first means the opened log's details cannot load.
        api("DELETE", "leads/101/delete")
        logRows().first().performClick()
        awaitScreen(LogDetailsActivity::class.java)
        AppHost.settle()
        tap(R.id.btn_save)
        assertTrue(screen is LogDetailsActivity)
        // No save-new request in the server log shows that save was skipped for the unloaded log.
        assertFalse(server.log().any { it.contains("save-new") })
    }

    @Test
    fun markingALogDoneMakesItReadOnlyAndFlagsItInTheList() {
        openLead("Rina Kusuma")
        logRows().first().performClick()
        awaitScreen(LogDetailsActivity::class.java)
        AppHost.settle()
        tap(R.id.btn_done, 300)
        // The done action asks for confirmation, and the positive button confirms it.
        pressPositive(latestDialog())
        AppHost.settle()
        // The details may already have closed themselves; if not, back returns to the lead.
        if (screen is LogDetailsActivity) { screen.onBackPressed(); AppHost.settle() }
        awaitScreen(LeadDetailsActivity::class.java)
        // After the return, the done log's row is expected to be the second one, and it shows the
        // flag.
        val row = logRows()[1]
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tvFlag).visibility)
        row.performClick()
        awaitScreen(LogDetailsActivity::class.java)
        AppHost.settle()
        assertEquals("Call back about the corner unit", view<TextView>(R.id.notes).text.toString())
        assertFalse(view<View>(R.id.notes).isEnabled)
        assertEquals(View.GONE, view<View>(R.id.btn_save).visibility)
    }

    @Test
    fun aMessageLogFindsTheLeadsSmsBehindADraft() {
        val now = System.currentTimeMillis()
        // A newest draft (type 3) with no address sits in front of the lead's sent message (type
        // 2), which is a minute older.
        DeviceStore.sms.add(arrayOf(null, null, null, "9", "Unsent draft", "1", "3", now.toString()))
        DeviceStore.sms.add(arrayOf("085711110102", null, null, "8", "Brochure sent", "1", "2", (now - 60000).toString()))
        openLead("Hendra Wijaya")
        shadowOf(screen.application).grantPermissions(Manifest.permission.READ_SMS)
        openLogForm()
        pickAction("Message")
        // The log form passes over the draft and shows the lead's latest message that has an
        // address.
        assertTrue(texts().toString(), texts().any { it.contains("Brochure sent") })
    }
}
