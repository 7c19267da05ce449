/*
 * Supplies the two pages of the lead detail screen: page 0 shows the lead's details, built from
 * the lead passed in, and page 1 shows its action logs. Each created fragment is held only through
 * a weak reference, so getItem hands back the same instance while it is still alive and builds a
 * new one once it has been collected.
 */
package co.telnebex.crm.modules.myleads.details

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import co.telnebex.crm.R
import co.telnebex.crm.data.model.Lead
import co.telnebex.crm.modules.myleads.details.actionlogs.ActionLogsFragment
import co.telnebex.crm.modules.myleads.details.notes.NotesFragment

import java.lang.ref.WeakReference

class LeadDetailPagerAdapter(fm: FragmentManager, context: Context, val lead: Lead) :
    FragmentStatePagerAdapter(fm) {
    /**
     * Held weakly so the adapter does not keep the context alive; once the context is collected,
     * the titles for pages 0 and 1 come back null.
     */
    private val weakContext: WeakReference<Context> = WeakReference<Context>(context)
    private var leadDetailsFragment: WeakReference<LeadDetailsFragment>? = null
    private var actionLogsFragment: WeakReference<ActionLogsFragment>? = null
    private var notesFragment: WeakReference<NotesFragment>? = null

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> weakContext.get()?.getString(R.string.lead_details)
            1 -> weakContext.get()?.getString(R.string.action_logs)
            else -> super.getPageTitle(position)
        }
    }

    override fun getItem(position: Int): Fragment {
        // Any position other than 1, including out-of-range ones, falls through to the details
        // page.
        return when (position) {
            1 -> actionLogsFragment?.get() ?: ActionLogsFragment().also {
                actionLogsFragment =
                    WeakReference(it)
            }
            else -> leadDetailsFragment?.get() ?: LeadDetailsFragment(
                lead
            ).also {
                leadDetailsFragment =
                    WeakReference(it)
            }
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
