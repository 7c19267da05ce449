package co.telnebex.crm.myleads

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import apphost.AppHost
import co.telnebex.crm.AppTest
import co.telnebex.crm.R
import co.telnebex.crm.data.LeadFilter
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.modules.myleads.LeadsStatusFragment
import co.telnebex.crm.modules.myleads.MyLeadsFragment
import co.telnebex.crm.modules.myleads.details.LeadDetailsActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Before
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the My Leads tests share: reaching the lists and details the way a person does, and reading the server back. */
abstract class MyLeadsBase : AppTest() {

    @Before
    fun freshFilter() {
        // The app keeps its list filter in one shared object; each test starts as a fresh app would.
        LeadFilter.leadFilter = LeadFilter()
    }

    fun openMyLeads() {
        signIn(AGENT)
        view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.menu_my_leads
        AppHost.settle()
    }

    /** The status tab's page (0 in progress, 1 won, 2 dropped). */
    fun tab(status: Int): LeadsStatusFragment {
        val myLeads = (screen as MainActivity).supportFragmentManager.findFragmentById(R.id.flContainer) as MyLeadsFragment
        return myLeads.childFragmentManager.fragments.filterIsInstance<LeadsStatusFragment>().first { it.leadStatus == status }
    }

    fun tabTexts(status: Int) = AppHost.texts(tab(status).requireView())

    fun rows(status: Int): List<View> {
        val list = tab(status).requireView().findViewById<RecyclerView>(R.id.recycler_leads)!!
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun names(status: Int) = rows(status).map { it.findViewById<TextView>(R.id.tvName)!!.text.toString() }

    /** Signs in, opens My Leads and taps the in-progress row of [name]. */
    fun openLead(name: String): LeadDetailsActivity {
        openMyLeads()
        rows(0).first { it.findViewById<TextView>(R.id.tvName)!!.text == name }.performClick()
        awaitScreen(LeadDetailsActivity::class.java)
        AppHost.settle()
        return screen as LeadDetailsActivity
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun string(id: Int): String = screen.getString(id)

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    fun pressPositive(dialog: Dialog) {
        (dialog as? android.app.AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            ?: (dialog as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.settle()
    }

    fun leadJson(id: Int) = api("GET", "leads/$id/detail")
}
