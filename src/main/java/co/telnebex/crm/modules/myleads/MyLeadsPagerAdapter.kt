/*
 * Supplies the three status pages for the leads pager. Positions 0, 1 and 2 get a
 * LeadsStatusFragment for in progress, won and dropped, all sharing one search keyword, with
 * matching titles read from string resources. Weak references let getItem hand back a page that
 * still exists instead of building a new one, without keeping pages alive themselves. Only the
 * visible page is resumed; the others stop at started.
 */
package co.telnebex.crm.modules.myleads

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import co.telnebex.crm.R
import java.lang.ref.WeakReference

class MyLeadsPagerAdapter(fm: FragmentManager, context: Context?, private val keyword: String) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Held weakly so the adapter does not keep the context alive; once it is gone, page titles
     * come back null.
     */
    private val weakContext = WeakReference(context)

    /**
     * One slot per page, rewritten whenever getItem runs for that position.
     */
    private var inProgressFragment: WeakReference<LeadsStatusFragment>? = null
    private var wonFragment: WeakReference<LeadsStatusFragment>? = null
    private var droppedFragment: WeakReference<LeadsStatusFragment>? = null

    /**
     * Must stay in step with the three branches of getItem and getPageTitle.
     */
    override fun getCount(): Int {
        return 3
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> weakContext.get()?.getString(R.string.in_progress)
            1 -> weakContext.get()?.getString(R.string.won)
            2 -> weakContext.get()?.getString(R.string.dropped)
            else -> super.getPageTitle(position)
        }
    }

    /**
     * Position 0 maps to status 0 (in progress) and 1 to status 1 (won); any other position falls
     * to status 2 (dropped). Each page is held in a local until returned, so a collection cannot
     * clear its weak reference in between.
     */
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> {
                val fragment = inProgressFragment?.get() ?: LeadsStatusFragment(
                    leadStatus = 0,
                    keyword = keyword
                )
                inProgressFragment = WeakReference(fragment)
                return fragment

            }
            1 -> {
                val fragment = wonFragment?.get() ?: LeadsStatusFragment(
                    leadStatus = 1,
                    keyword = keyword
                )
                wonFragment = WeakReference(fragment)
                return fragment
            }
            else -> {
                val fragment = droppedFragment?.get() ?: LeadsStatusFragment(
                    leadStatus = 2,
                    keyword = keyword
                )
                droppedFragment = WeakReference(fragment)
                return fragment
            }
        }
    }

}
