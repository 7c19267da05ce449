/*
 * Supplies the four follow-up tabs of a ViewPager. Positions 0 to 3 map to today, tomorrow, later
 * and overdue, and each page is a FollowUpFragment built with that label. The adapter keeps only
 * weak references, so getItem reuses a fragment only while something else still holds it and
 * otherwise builds a new one. Because getItemPosition answers POSITION_NONE, every
 * notifyDataSetChanged makes the pager drop and rebuild its pages.
 */
package co.telnebex.crm.modules.dashboard.followup

import android.content.Context
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import co.telnebex.crm.R
import java.lang.ref.WeakReference

/**
 * Per BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment is resumed; the
 * others go no further than started.
 */
class FollowUpPagerAdapter(fm: FragmentManager, context: Context?)
    : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    // these ones holds the followup fragment which exist on 4 tabs
    private var todayFollowUpFragment: WeakReference<FollowUpFragment>? = null
    private var tomorrowFollowUpFragment: WeakReference<FollowUpFragment>? = null
    private var laterFollowUpFragment: WeakReference<FollowUpFragment>? = null
    private var overdueFollowUpFragment: WeakReference<FollowUpFragment>? = null

    // context held weakly, used for the page titles
    private val weakContext = WeakReference(context)

    // no adapter state is saved
    override fun saveState(): Parcelable? = null

    /**
     * Gives null for every tab once the context has been collected; positions past 3 fall to the
     * base PagerAdapter, which returns null.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> { // today dashboard
                weakContext.get()?.getString(R.string.today)
            }
            1 -> { // tomorrow dashboard
                weakContext.get()?.getString(R.string.tomorrow)
            }
            2 -> { // later dashboard
                weakContext.get()?.getString(R.string.later)
            }
            3 -> { // overdue dashboard
                weakContext.get()?.getString(R.string.overdue)
            }
            else -> {
                super.getPageTitle(position)
            }
        }
    }

    override fun getItem(position: Int): Fragment {
        // saving the followup fragment reference for each tab
        return when (position) {
            0 -> {
                // A null here means no fragment was made yet or the last one was collected, so a
                // new one is created and stored.
                if (todayFollowUpFragment?.get() == null) {
                    todayFollowUpFragment = WeakReference(FollowUpFragment("today"))
                }
                todayFollowUpFragment!!.get()!!
            }
            1 -> {
                if (tomorrowFollowUpFragment?.get() == null) {
                    tomorrowFollowUpFragment = WeakReference(FollowUpFragment("tomorrow"))
                }
                return tomorrowFollowUpFragment!!.get()!!
            }
            2 -> {
                if (laterFollowUpFragment?.get() == null) {
                    laterFollowUpFragment = WeakReference(FollowUpFragment("later"))
                }
                return laterFollowUpFragment!!.get()!!
            }
            else -> {
                // Any position other than 0 to 2 gets the overdue fragment; getCount keeps the
                // pager within 0 to 3.
                if (overdueFollowUpFragment?.get() == null) {
                    overdueFollowUpFragment = WeakReference(FollowUpFragment("overdue"))
                }
                return overdueFollowUpFragment!!.get()!!
            }
        }
    }

    override fun getCount(): Int {
        return 4
    }

    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
