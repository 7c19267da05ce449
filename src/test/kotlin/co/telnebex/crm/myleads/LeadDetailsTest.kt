/*
 * Opens leads through the My Leads list and checks the details screen and the actions it starts:
 * dialing, logging the call, permission handling, labels, returning and deleting. Each result is
 * read back from the screen, from the intents the screen sends, or from the server through
 * `MyLeadsBase` helpers. Menu actions go through `menu`, which reaches the screen's own item
 * handler, and confirmations through `pressPositive`.
 */
package co.telnebex.crm.myleads

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import apphost.AppHost
import co.telnebex.crm.R
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.modules.myleads.details.LeadDetailsActivity
import co.telnebex.crm.modules.myleads.details.actionlogs.create.CreateLogActivity
import co.telnebex.crm.modules.myleads.details.delete.DeleteLeadConfirmationDialogFragment
import co.telnebex.crm.modules.myleads.dialogs.label.UpdateTagDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 21-25: the lead's details, the contact actions, the label, returning and deleting. */
class LeadDetailsTest : MyLeadsBase() {

    private fun menu(itemId: Int) {
        // The menu button shows an androidx PopupMenu with this screen as its listener; its item is picked here.
        tap(R.id.menu, 200)
        // `findItem` returns null for an id outside `lead_detail_menu`, so only ids from that menu
        // resource can be passed.
        val popup = androidx.appcompat.widget.PopupMenu(screen, view(R.id.menu))
        popup.inflate(R.menu.lead_detail_menu)
        (screen as LeadDetailsActivity).onMenuItemClick(popup.menu.findItem(itemId))
        AppHost.settle(300)
    }

    @Test
    fun aRowOpensTheLeadsDetailsFromTheServer() {
        openLead("Rina Kusuma")
        val shown = texts()
        listOf("Rina Kusuma", "+6285711110101", "rina.kusuma@example.com", "In Progress", "Hot",
            "Green Garden Residence", "1 - 2 billion", "Prefers a corner unit").forEach {
            assertTrue("$it in $shown", shown.contains(it))
        }
    }

    @Test
    fun aCallOpensTheDialerAndItsReturnOpensTheLogFormWithTheTimes() {
        openLead("Hendra Wijaya")
        // The call log permission is granted first, so the call goes straight to the dialer
        // without a permission request.
        shadowOf(screen.application).grantPermissions(Manifest.permission.READ_CALL_LOG)
        tap(R.id.fab_actions, 200)
        tap(R.id.fab_call)
        val dial = AppHost.external.last()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // `schemeSpecificPart` is the number without its `tel:` scheme.
        assertEquals("+6285711110102", dial.data!!.schemeSpecificPart)
        // Simulates the dialer returning. The screen then opens the log form with lead 102, whose
        // open and close action times are both set.
        shadowOf(screen).receiveResult(dial, Activity.RESULT_OK, null)
        awaitScreen(CreateLogActivity::class.java)
        val lead = screen.intent.getSerializableExtra(KeyConstants.LEAD) as Lead
        assertEquals("102", lead.id)
        assertNotNull(lead.openActionTime)
        assertNotNull(lead.closeActionTime)
    }

    @Test
    fun aCallLogPermissionDeniedForGoodIsNotAskedForAgain() {
        openLead("Hendra Wijaya")
        tap(R.id.fab_actions, 200)
        tap(R.id.fab_call)
        // Without the permission granted, the call asks only for READ_CALL_LOG.
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.READ_CALL_LOG, asked.requestedPermissions.single())
        // "don't ask again" was chosen before, so the system denies at once and shows no rationale
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        AppHost.settle()
        // The same request object is still the last one, which proves that no second request was
        // made after the denial.
        assertSame(asked, shadowOf(screen).lastRequestedPermission)
    }

    @Test
    fun pickingALabelStoresItAndShowsIt() {
        openLead("Lina Marlina")
        tap(R.id.viewTag)
        val sheet = screen.let { it as LeadDetailsActivity }.supportFragmentManager.fragments.filterIsInstance<UpdateTagDialogFragment>().single()
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.rvLabel)!!
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvLabel)!!.text == "VIP" }.performClick()
        AppHost.settle()
        // The server's copy of lead 103 must contain the label, and the JSON itself is the failure
        // message.
        assertTrue(leadJson(103), leadJson(103).contains("\"VIP\""))
        assertEquals("VIP", view<TextView>(R.id.tvTag).text.toString())
    }

    @Test
    fun returningALeadRemovesItFromTheAgentsList() {
        openLead("Agus Salim")
        menu(R.id.return_lead)
        pressPositive(latestDialog())
        awaitScreen(MainActivity::class.java)
        AppHost.settle()
        // The returned lead leaves the in-progress list, and the tab reports 4 leads.
        assertFalse(names(0).contains("Agus Salim"))
        assertTrue(tabTexts(0).contains("4 leads"))
    }

    @Test
    fun aReturnTheServerRefusesKeepsTheLeadOpen() {
        openLead("Agus Salim")
        // The lead is returned through the API first, so the app's own return request is refused
        // by the server.
        api("POST", "leads/return", mapOf("leadId" to "104")) // returned meanwhile from another device
        menu(R.id.return_lead)
        pressPositive(latestDialog())
        assertTrue(screen is LeadDetailsActivity && !screen.isFinishing)
        // On refusal the details screen stays open and shows the server's message.
        assertEquals("Lead not found", toast())
    }

    @Test
    fun deletingALeadAfterConfirmingRemovesIt() {
        openLead("Putri Ayu")
        menu(R.id.deleteLead)
        val confirm = (screen as LeadDetailsActivity).supportFragmentManager.fragments
            .filterIsInstance<DeleteLeadConfirmationDialogFragment>().single()
        confirm.dialog!!.findViewById<View>(R.id.tvConfirm)!!.performClick()
        AppHost.settle()
        awaitScreen(MainActivity::class.java)
        AppHost.settle()
        // Lead 105 is gone from the in-progress list and only the other four remain. The server's
        // detail request then answers with `status` false.
        assertEquals(setOf("Rina Kusuma", "Hendra Wijaya", "Lina Marlina", "Agus Salim"), names(0).toSet())
        assertTrue(api("GET", "leads/105/detail").contains("\"status\":false"))
    }

    @Test
    fun openedWithOnlyAnIdTheDetailsLoadAndStay() {
        signIn(AGENT)
        // Started with only an id, the screen must load the lead itself. It must never request the
        // detail path with an empty id.
        LeadDetailsActivity.start(screen, "101")
        awaitScreen(LeadDetailsActivity::class.java)
        AppHost.settle()
        assertTrue(screen is LeadDetailsActivity && !screen.isFinishing)
        assertTrue(texts().contains("+6285711110101"))
        assertFalse(server.log().any { it.contains("/leads//detail") })
    }
}
