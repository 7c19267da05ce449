package co.telnebex.crm.modules.myleads.details.notes

import androidx.fragment.app.Fragment

/**
 * The lead's notes page. LeadDetailPagerAdapter only names its type and shows two pages, so it has
 * no content.
 */
class NotesFragment : Fragment()
