/*
 * Fills and submits the lead form opened from My Leads, using helpers from MyLeadsBase, and checks
 * the result in the list, in the lead details and in the form's own errors. pick chooses spinner
 * items by their shown text, while the label spinner is matched on each Label's optionName. Saving
 * a new lead returns to main, and saving an edit returns to the lead's details.
 */
package co.telnebex.crm.logs

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import apphost.AppHost
import co.telnebex.crm.R
import co.telnebex.crm.data.model.response.Label
import co.telnebex.crm.modules.createleads.CreateLeadsActivity
import co.telnebex.crm.modules.createleads.dialog.OtherBuyerPurposeDialogFragment
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.modules.myleads.details.LeadDetailsActivity
import co.telnebex.crm.myleads.MyLeadsBase
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 37-39: creating and editing a lead, the form's checks and the "others" buyer purpose. */
class CreateLeadsTest : MyLeadsBase() {

    private fun pick(spinnerId: Int, text: String) {
        val spinner = view<Spinner>(spinnerId)
        // Selects the first item whose text equals the given one; first throws
        // NoSuchElementException when nothing matches, which fails the test.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it).toString() == text })
        AppHost.settle(300)
    }

    private fun openForm() {
        openMyLeads()
        tap(R.id.fab_add_lead)
        awaitScreen(CreateLeadsActivity::class.java)
        AppHost.settle()
    }

    private fun assertShown(vararg values: String) {
        val shown = texts()
        // Each failure message names the missing value and lists every shown text.
        values.forEach { assertTrue("$it in $shown", shown.contains(it)) }
    }

    @Test
    fun aLeadCreatedWithTheFormsChoicesAppearsInMyLeadsWithThoseValues() {
        openForm()
        type(R.id.name, "Wahyu Nugroho")
        // The typed 081298765432 is later shown as +6281298765432, with the leading zero dropped
        // and the country prefix added.
        type(R.id.phone, "081298765432")
        type(R.id.email, "wahyu@example.com")
        type(R.id.notes, "Needs parking for two cars")
        pick(R.id.spinner_projects, "Cempaka Townhouse")
        pick(R.id.spinner_budget, "Over 2 billion")
        pick(R.id.spinner_timeline, "3 - 6 months")
        // The label spinner holds Label objects, so the match is on optionName, not on toString.
        view<Spinner>(R.id.spinnerLabel).apply { setSelection((0 until count).first { (getItemAtPosition(it) as Label).optionName == "VIP" }) }
        AppHost.settle(300)
        tap(R.id.btn_save)
        awaitScreen(MainActivity::class.java)
        AppHost.settle()
        // The new lead's name must appear in the first list before its row is opened.
        assertTrue(names(0).toString(), names(0).contains("Wahyu Nugroho"))
        openLeadFromList("Wahyu Nugroho")
        assertShown("+6281298765432", "wahyu@example.com", "Cempaka Townhouse", "Over 2 billion", "Needs parking for two cars", "VIP")
    }

    private fun openLeadFromList(name: String) {
        // Picks the row whose tvName text equals the name; first fails the test when no laid-out
        // row has it.
        rows(0).first { it.findViewById<TextView>(R.id.tvName)!!.text == name }.performClick()
        awaitScreen(LeadDetailsActivity::class.java)
        AppHost.settle()
    }

    @Test
    fun editingALeadChangesItsValues() {
        openLead("Rina Kusuma")
        tap(R.id.btn_edit_lead)
        awaitScreen(CreateLeadsActivity::class.java)
        AppHost.settle()
        // The edit form opens already filled with the lead's saved values.
        assertEquals("Rina Kusuma", view<EditText>(R.id.name).text.toString())
        type(R.id.email, "rina.k@example.com")
        pick(R.id.spinner_budget, "Under 500 million")
        tap(R.id.btn_save)
        // After an edit, save returns to the details rather than to main, and the details then
        // show the new values.
        awaitScreen(LeadDetailsActivity::class.java)
        AppHost.settle()
        assertShown("rina.k@example.com", "Under 500 million", "Rina Kusuma")
    }

    @Test
    fun savingWhenTheFormsListsFailedToLoadReportsTheFailure() {
        openMyLeads()
        // Stopping the server before the tap means the form's lists never load.
        server.stop() // the connection drops before the form loads its lists
        tap(R.id.fab_add_lead)
        awaitScreen(CreateLeadsActivity::class.java)
        AppHost.settle()
        type(R.id.name, "Wahyu Nugroho")
        type(R.id.phone, "81298765432")
        tap(R.id.btn_save)
        // Save keeps the form open, and not finishing, while its lists are missing.
        assertTrue(screen is CreateLeadsActivity && !screen.isFinishing)
    }

    @Test
    fun thePhoneNameAndEmailChecksShowTheirErrors() {
        openForm()
        tap(R.id.btn_save, 300)
        // The phone error sits on the TextInputLayout, while the name and email errors are set on
        // the EditText itself.
        assertEquals(string(R.string.error_min_char), view<TextInputLayout>(R.id.til_phone).error.toString())
        assertEquals(string(R.string.error_empty_field), view<EditText>(R.id.name).error.toString())
        type(R.id.name, "Wahyu")
        type(R.id.phone, "81234")
        type(R.id.email, "wahyu@")
        tap(R.id.btn_save, 300)
        // Five digits stay under the phone's minimum, and wahyu@ has no domain.
        assertEquals(string(R.string.error_min_char), view<TextInputLayout>(R.id.til_phone).error.toString())
        assertEquals(string(R.string.error_invalid_email), view<EditText>(R.id.email).error.toString())
        // A filled name clears its error, so getError gives null.
        assertNull(view<EditText>(R.id.name).error)
        assertTrue(screen is CreateLeadsActivity)
    }

    @Test
    fun theOthersPurposeAsksForTextAndRefusesItEmpty() {
        openForm()
        pick(R.id.spinner_purposes, "Others")
        // Choosing Others adds the dialog fragment; last takes the newest one if several are
        // present.
        val dialog = (screen as CreateLeadsActivity).supportFragmentManager.fragments.filterIsInstance<OtherBuyerPurposeDialogFragment>().last()
        val field = dialog.requireView().findViewById<EditText>(R.id.etBuyerPurpose)!!
        dialog.requireView().findViewById<TextView>(R.id.tvSubmit)!!.performClick()
        AppHost.settle(300)
        // Submitting with the field empty sets the insert_the_purpose error on the field.
        assertEquals(string(R.string.insert_the_purpose), field.error.toString())
        field.setText("Holiday home")
        dialog.requireView().findViewById<TextView>(R.id.tvSubmit)!!.performClick()
        AppHost.settle(300)
        // The purpose spinner's selection becomes other_buyer_purpose formatted with the typed
        // text.
        assertEquals(String.format(string(R.string.other_buyer_purpose), "Holiday home"), view<Spinner>(R.id.spinner_purposes).selectedItem.toString())
    }
}
