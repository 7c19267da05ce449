/*
 * Shows a bottom sheet of four sort choices and stores each one as a pair, sortBy and
 * sortCondition, in the shared LeadFilter.leadFilter object. On construction it selects the button
 * that matches the stored pair. Every later change writes the pair and at once reloads
 * MyLeadsFragment in the hosting MainActivity, leaving the Show button just to close the sheet.
 */
package co.telnebex.crm.modules.myleads.dialogs

import android.widget.RadioGroup
import androidx.fragment.app.FragmentActivity
import co.telnebex.crm.R
import co.telnebex.crm.constants.APIConstants
import co.telnebex.crm.data.LeadFilter
import co.telnebex.crm.modules.main.MainActivity
import co.telnebex.crm.modules.myleads.MyLeadsFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.dialog_sort_lead.view.*

class SortLeadsDialog(val activity: FragmentActivity) {
    // Inflated once and reused across showDialog calls.
    val view = activity.layoutInflater.inflate(R.layout.dialog_sort_lead, null)
    private val dialog = BottomSheetDialog(activity)

    init {

        view.close.setOnClickListener { closeDialog() }

        view.radio_group.setOnCheckedChangeListener { _, checkedId ->

            setCheckedRadioButton(checkedId)

            reloadGetLeadsByFilter() // Refresh the fragment
        }

        view.btn_show.setOnClickListener {
            closeDialog()
        }

        // Called after the listener is attached, so a selection that differs from the layout's
        // current one causes a reload during construction.
        initCheckRadioButton()
    }

    private fun setCheckedRadioButton(checkedId: Int) {
        // Each branch sets both fields, so a switch between time and name sorting never keeps an
        // old direction; for example, check_oldest gives SORT_BY_TIME with SORT_BY_ASC.
        when (checkedId) {
            R.id.check_latest -> {
                LeadFilter.leadFilter.sortBy = APIConstants.SORT_BY_TIME
                LeadFilter.leadFilter.sortCondition = APIConstants.SORT_BY_DESC
            }
            R.id.check_oldest -> {
                LeadFilter.leadFilter.sortBy = APIConstants.SORT_BY_TIME
                LeadFilter.leadFilter.sortCondition = APIConstants.SORT_BY_ASC
            }
            R.id.check_ascending -> {
                LeadFilter.leadFilter.sortBy = APIConstants.SORT_BY_NAME
                LeadFilter.leadFilter.sortCondition = APIConstants.SORT_BY_ASC
            }
            R.id.check_descending -> {
                LeadFilter.leadFilter.sortBy = APIConstants.SORT_BY_NAME
                LeadFilter.leadFilter.sortCondition = APIConstants.SORT_BY_DESC
            }
        }
    }

    // Only the activity's selectedIndex and the current keyword are passed to the new fragment;
    // the sort values are not constructor arguments.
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
        // Starts as check_latest, so a time sort with any condition other than SORT_BY_ASC keeps
        // this default, and so does any unknown sortBy.
        var checkedId: Int = R.id.check_latest
        when {
            LeadFilter.leadFilter.sortBy == APIConstants.SORT_BY_TIME -> {
                if (LeadFilter.leadFilter.sortCondition == APIConstants.SORT_BY_ASC) {
                    checkedId = R.id.check_oldest
                }
            }
            LeadFilter.leadFilter.sortBy == APIConstants.SORT_BY_NAME -> {
                // For a name sort, anything other than SORT_BY_ASC maps to descending; for
                // example, SORT_BY_NAME with SORT_BY_DESC checks check_descending.
                checkedId =
                    if (LeadFilter.leadFilter.sortCondition == APIConstants.SORT_BY_ASC) R.id.check_ascending else R.id.check_descending
            }
            else -> checkedId = R.id.check_latest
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
