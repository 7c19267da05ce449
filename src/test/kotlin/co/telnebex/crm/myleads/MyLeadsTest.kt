package co.telnebex.crm.myleads

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import apphost.AppHost
import co.telnebex.crm.R
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.modules.myleads.dialogs.filter.LeadFilterDialogFragment
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.ogaclejapan.smarttablayout.SmartTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 18-20: the lead lists of My Leads, the toolbar search, the label chips, the filter and sort sheet. */
class MyLeadsTest : MyLeadsBase() {

    private fun openSearch() {
        fun toolbars(v: View): List<Toolbar> = (if (v is Toolbar) listOf(v) else emptyList()) +
            (if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { toolbars(v.getChildAt(it)) } else emptyList())
        toolbars(screen.window.decorView).first { it.menu.findItem(R.id.search)?.isVisible == true }.menu.performIdentifierAction(R.id.search, 0)
        AppHost.settle(300)
    }

    private fun searchField(): EditText {
        val sv = view<MaterialSearchView>(R.id.search_view)
        return (0 until sv.childCount).map { sv.getChildAt(it) }.filterIsInstance<EditText>().first()
    }

    private fun showTab(position: Int) {
        view<SmartTabLayout>(R.id.tab_layout_leads).getTabAt(position).performClick()
        AppHost.settle()
    }

    @Test
    fun tabsListTheServersLeadsAndTheToolbarKeywordNarrowsThem() {
        openMyLeads()
        assertTrue(tabTexts(0).contains("5 leads"))
        assertEquals(setOf("Rina Kusuma", "Hendra Wijaya", "Lina Marlina", "Agus Salim", "Putri Ayu"), names(0).toSet())
        showTab(1)
        assertEquals(1, (screen as MainActivity).selectedIndex)
        assertEquals(setOf("Yusuf Rahman", "Fitri Handayani"), names(1).toSet())
        assertTrue(tabTexts(1).contains("2 leads"))
        showTab(2)
        assertEquals(setOf("Dedi Kurniawan", "Nur Aini"), names(2).toSet())
        showTab(0)

        openSearch()
        searchField().setText("lina")
        searchField().onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppHost.settle()
        assertEquals(listOf("Lina Marlina"), names(0))
        assertTrue(tabTexts(0).contains("1 leads"))
        val sv = view<MaterialSearchView>(R.id.search_view)
        assertFalse(sv.isSearchOpen)
        openSearch()
        assertTrue(sv.isSearchOpen && sv.visibility == View.VISIBLE)
        assertEquals("lina", searchField().text.toString())
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        openMyLeads()
        for (i in 1..8) api("POST", "leads/create", mapOf("fullName" to "Extra Lead $i", "telephone" to "+62899000000$i"))
        tab(0).requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_refresh_leads)!!
            .let { tab(0).onRefresh() }
        AppHost.settle()
        assertEquals(10, names(0).size)
        assertTrue(tabTexts(0).contains("13 leads"))
        tab(0).requireView().findViewById<NestedScrollView>(R.id.nested_scrollview)!!.scrollTo(0, 100000)
        AppHost.settle()
        assertEquals(13, names(0).size)
        assertTrue(names(0).containsAll(listOf("Lina Marlina", "Extra Lead 1")))
    }

    @Test
    fun aLabelChipFiltersAndASecondTapClears() {
        openMyLeads()
        val chips = tab(0).requireView().findViewById<RecyclerView>(R.id.rvFilter)!!
        fun chip(name: String) = (0 until chips.childCount).map { chips.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvLabelName)!!.text == name }
        assertEquals("2", chip("Hot").findViewById<TextView>(R.id.tvLeadCount)!!.text.toString())
        chip("Hot").performClick()
        AppHost.settle()
        assertEquals(setOf("Rina Kusuma", "Agus Salim"), names(0).toSet())
        assertTrue(tabTexts(0).contains("2 leads"))
        chip("Hot").performClick()
        AppHost.settle()
        assertEquals(5, names(0).size)
    }

    @Test
    fun theFilterAndSortSheetChangesOrderAndRows() {
        openMyLeads()
        fun sheet(pick: Int) {
            tab(0).requireView().findViewById<View>(R.id.tvFilter)!!.performClick()
            AppHost.settle(300)
            val dialog = tab(0).childFragmentManager.fragments.filterIsInstance<LeadFilterDialogFragment>().single()
            dialog.requireView().findViewById<RadioButton>(pick)!!.performClick()
            dialog.requireView().findViewById<Button>(R.id.btnFilter)!!.performClick()
            AppHost.settle()
        }
        sheet(R.id.rbAscending)
        assertEquals(listOf("Agus Salim", "Hendra Wijaya", "Lina Marlina", "Putri Ayu", "Rina Kusuma"), names(0))
        sheet(R.id.rbDescending)
        assertEquals(listOf("Rina Kusuma", "Putri Ayu", "Lina Marlina", "Hendra Wijaya", "Agus Salim"), names(0))
        sheet(R.id.rbToday)
        assertEquals(listOf("Putri Ayu"), names(0))
        assertTrue(tabTexts(0).contains("1 leads"))
    }

    @Test
    fun theOlderSortAndDateSheetsReloadTheListAndShowTheirMarkers() {
        openMyLeads()
        fun pick(sheetButton: Int, choice: Int) {
            tab(0).requireView().findViewById<View>(sheetButton)!!.performClick()
            AppHost.settle(300)
            val sheet = latestDialog()
            sheet.findViewById<RadioButton>(choice)!!.performClick()
            sheet.findViewById<View>(R.id.btn_show)!!.performClick()
            AppHost.settle()
        }
        pick(R.id.sort, R.id.check_ascending)
        assertEquals(listOf("Agus Salim", "Hendra Wijaya", "Lina Marlina", "Putri Ayu", "Rina Kusuma"), names(0))
        assertEquals(View.VISIBLE, tab(0).requireView().findViewById<View>(R.id.check_sort)!!.visibility)
        pick(R.id.filter, R.id.check_today)
        assertEquals(listOf("Putri Ayu"), names(0))
        assertEquals(View.VISIBLE, tab(0).requireView().findViewById<View>(R.id.check_filter)!!.visibility)
    }
}
