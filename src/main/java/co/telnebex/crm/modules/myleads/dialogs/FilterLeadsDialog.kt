/*
 * Shows a bottom sheet of date-range radio buttons that edits filterBy in the shared
 * LeadFilter.leadFilter object. Construction wires the listeners and then selects the button that
 * matches the current filterBy. Each later change writes the new value and immediately reloads
 * MyLeadsFragment in the host, so the Show button only closes the sheet. The activity passed in
 * must be a MainActivity, because the reload casts to it.
 */
package co.telnebex.crm.modules.myleads.dialogs

import android.view.View
import android.widget.RadioGroup
import androidx.fragment.app.FragmentActivity
import co.telnebex.crm.R
import co.telnebex.crm.constants.APIConstants
import co.telnebex.crm.data.LeadFilter
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.modules.myleads.MyLeadsFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.dialog_filter_lead.view.*

class FilterLeadsDialog(val activity: FragmentActivity) {

    // Inflated once with no parent and reused by every showDialog call.
    val view: View = activity.layoutInflater.inflate(R.layout.dialog_filter_lead, null)
    private val dialog = BottomSheetDialog(activity)

    init {
        view.close.setOnClickListener { closeDialog() }

        // Filter by radio group
        view.radio_group.setOnCheckedChangeListener { _, checkedId ->

            setCheckedRadioButton(checkedId) // Determine filter type

            // The reload keeps the activity's selectedIndex and the current keyword, so only
            // filterBy differs from the list already shown.
            reloadGetLeadsByFilter() // Refresh the fragment
        }

        view.btn_show.setOnClickListener {
            closeDialog()
        }

        // Runs after the listener is registered, so if the chosen id differs from the layout's
        // current selection, the listener fires and the list reloads during construction.
        initCheckRadioButton()
    }

    private fun setCheckedRadioButton(checkedId: Int) {
        // An id outside the five buttons leaves filterBy unchanged, but the caller still reloads.
        when (checkedId) {
            R.id.check_all -> {
                LeadFilter.leadFilter.filterBy = APIConstants.ALL
            }
            R.id.check_today -> {
                LeadFilter.leadFilter.filterBy = APIConstants.THIS_DAY
            }
            R.id.check_week -> {
                LeadFilter.leadFilter.filterBy = APIConstants.THIS_WEEK
            }
            R.id.check_month -> {
                LeadFilter.leadFilter.filterBy = APIConstants.THIS_MONTH
            }
            R.id.check_year -> {
                LeadFilter.leadFilter.filterBy = APIConstants.THIS_YEAR
            }
        }
    }


    private fun reloadGetLeadsByFilter() {
        (activity as MainActivity).loadFragment(
            MyLeadsFragment(
                activity.selectedIndex,
                LeadFilter.leadFilter.keyword
            )
        )
    }

    private fun initCheckRadioButton() {
        val radioGroup: RadioGroup = view.findViewById(R.id.radio_group)
        // The reverse of setCheckedRadioButton; a filterBy that matches none of the five constants
        // falls back to check_all.
        val checkedId: Int = when {
            LeadFilter.leadFilter.filterBy == APIConstants.ALL -> {
                R.id.check_all
            }
            LeadFilter.leadFilter.filterBy == APIConstants.THIS_DAY -> {
                R.id.check_today
            }
            LeadFilter.leadFilter.filterBy == APIConstants.THIS_WEEK -> {
                R.id.check_week
            }
            LeadFilter.leadFilter.filterBy == APIConstants.THIS_MONTH -> {
                R.id.check_month
            }
            LeadFilter.leadFilter.filterBy == APIConstants.THIS_YEAR -> {
                R.id.check_year
            }
            else -> R.id.check_all
        }

        radioGroup.check(checkedId)
    }

    fun showDialog() {
        dialog.setContentView(view)
        dialog.show()
    }

    private fun closeDialog() {
        dialog.dismiss()
    }
}
