/*
 * Shows a three-tab pager of leads. It opens on the tab given by the lead status and filters every
 * page by the keyword. Constructor values go into the arguments bundle first, the getters read
 * them back, and onViewCreated uses them to wire up the pager, the tabs and the add button. Tab
 * selections are written to the hosting MainActivity, and each resume asks it to check
 * connectivity.
 */
package co.telnebex.crm.modules.myleads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import co.telnebex.crm.R
import co.telnebex.crm.modules.createleads.CreateLeadsActivity
import co.telnebex.crm.modules.main.MainActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ogaclejapan.smarttablayout.SmartTabLayout

class MyLeadsFragment(
    leadStatus: Int = 0,
    keyword: String = ""
): Fragment() {

    // Kept in the arguments, which Android restores when it re-creates this fragment with the
    // no-arg constructor after a rotation or a process restore.
    init {
        arguments = Bundle().apply {
            putInt(LEAD_STATUS, leadStatus)
            putString(KEYWORD, keyword)
        }
    }

    /**
     * requireArguments cannot fail here, since init always sets the bundle; a missing keyword
     * reads as an empty string.
     */
    val leadStatus: Int get() = requireArguments().getInt(LEAD_STATUS)
    val keyword: String get() = requireArguments().getString(KEYWORD, "")

    companion object {
        private const val LEAD_STATUS = "leadStatus"
        private const val KEYWORD = "keyword"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_leads, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ViewPager>(R.id.view_pager_my_leads).adapter =
            MyLeadsPagerAdapter(
                childFragmentManager,
                context,
                keyword
            )
        // The adapter has three pages, so a limit of 3 keeps the other two alive and switching
        // tabs does not rebuild them.
        requireView().findViewById<ViewPager>(R.id.view_pager_my_leads).offscreenPageLimit = 3
        requireView().findViewById<SmartTabLayout>(R.id.tab_layout_leads)
            .setViewPager(requireView().findViewById(R.id.view_pager_my_leads))

        val fabAddLead = requireView().findViewById<FloatingActionButton>(R.id.fab_add_lead)
        fabAddLead.setOnClickListener {
            CreateLeadsActivity.start(context)
        }

        // This is set before the listener below is attached, so the opening jump to this status is
        // not reported to MainActivity; only later tab changes are.
        requireView().findViewById<ViewPager>(R.id.view_pager_my_leads).currentItem = leadStatus
        requireView().findViewById<SmartTabLayout>(R.id.tab_layout_leads).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                (context as MainActivity).selectedIndex = position
            }

        })


    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity).checkConnectivity()
    }

}
