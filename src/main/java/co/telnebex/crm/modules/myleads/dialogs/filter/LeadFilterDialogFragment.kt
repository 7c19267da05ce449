/*
 * Shows a bottom sheet where the user picks a date-range filter for leads and one of four sort
 * options, then reports the choice through OnButtonClickListener. newInstance packs the starting
 * filter, sort condition and sort field into the arguments Bundle. Once the view exists,
 * onViewCreated registers the listeners and then reads those arguments back to check the matching
 * radio buttons. The three selected* fields hold the current choice: group callbacks, Reset and
 * the argument readers write them, and the Filter button hands them to the listener before
 * dismissing.
 */
package co.telnebex.crm.modules.myleads.dialogs.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import co.telnebex.crm.R
import co.telnebex.crm.common.customviews.FlexBoxRadioGroup
import co.telnebex.crm.constants.APIConstants
import co.telnebex.crm.modules.base.RoundedBottomSheetDialogFragment

class LeadFilterDialogFragment : RoundedBottomSheetDialogFragment() {

    /**
     * Set only through setListener and kept in this instance rather than in the arguments, so a
     * fragment that Android recreates has no listener until it is set again; with none, the Filter
     * button just dismisses.
     */
    private var listener: OnButtonClickListener? = null

    /**
     * Holds one of the APIConstants period values; it stays ALL when the arguments carry a null or
     * empty filter.
     */
    private var selectedFilter: String = APIConstants.ALL

    // 1 = ascending, 2 = descending
    private var selectedSortCondition: Int? = APIConstants.SORT_BY_DESC

    // 1 = by date (latest / oldest), 2 = ascending / descending options
    private var selectedSortBy: Int? = APIConstants.SORT_BY_TIME

    companion object {
        private const val SELECTED_FILTER = "SELECTED_FILTER"
        private const val SELECTED_SORT_CONDITION = "SELECTED_SORT_CONDITION"
        private const val SELECTED_SORT_BY = "SELECTED_SORT_BY"

        /**
         * A null selectedFilter is stored as is, and configureFilter later treats it as no filter,
         * leaving selectedFilter at ALL.
         */
        @JvmStatic
        fun newInstance(
            selectedFilter: String? = APIConstants.ALL,
            selectedSortCondition: Int = APIConstants.SORT_BY_DESC,
            selectedSortBy: Int = APIConstants.SORT_BY_TIME,
        ) = LeadFilterDialogFragment().apply {
            arguments = Bundle().apply {
                putString(SELECTED_FILTER, selectedFilter)
                putInt(SELECTED_SORT_CONDITION, selectedSortCondition)
                putInt(SELECTED_SORT_BY, selectedSortBy)
            }
        }
    }

    interface OnButtonClickListener {
        fun onButtonClick(
            selectedFilter: String,
            selectedSortCondition: Int?,
            selectedSortBy: Int?,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_lead_filter_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // configureFilter and configureSort write the selected* fields directly as well as
        // checking buttons, so the fields match the arguments whether or not the group callbacks
        // fire.
        configureListener()
        configureFilter()
        configureSort()
    }

    private fun configureSort() {
        // Bundle.getInt returns 0 for a missing key, so these are null only when there are no
        // arguments at all, and then the field defaults stay.
        val sortCondition = arguments?.getInt(SELECTED_SORT_CONDITION)
        val sortBy = arguments?.getInt(SELECTED_SORT_BY)
        sortBy?.let {orderBy ->
            sortCondition?.let { orderTo ->
                selectedSortBy = orderBy
                selectedSortCondition = orderTo

                // The pair picks one button: SORT_BY_TIME with SORT_BY_DESC checks rbLatest, and
                // SORT_BY_TIME with any other condition checks rbOldest. A sort field that is
                // neither TIME nor NAME still updates both fields but checks no button.
                if (orderBy ==  APIConstants.SORT_BY_TIME){
                    if (orderTo == APIConstants.SORT_BY_DESC)
                        requireView().findViewById<RadioButton>(R.id.rbLatest).isChecked = true
                    else
                        requireView().findViewById<RadioButton>(R.id.rbOldest).isChecked = true
                }

                if (orderBy == APIConstants.SORT_BY_NAME){
                    if (orderTo == APIConstants.SORT_BY_ASC)
                        requireView().findViewById<RadioButton>(R.id.rbAscending).isChecked = true
                    else
                        requireView().findViewById<RadioButton>(R.id.rbDescending).isChecked = true
                }
            }
        }
    }

    private fun configureFilter() {
        val selectedFilter = arguments?.getString(SELECTED_FILTER)
        if (selectedFilter.isNullOrEmpty()) {
            return
        }
        // The value is stored before matching, so an unrecognised string is kept in selectedFilter
        // even though the else branch checks rbAll.
        this.selectedFilter = selectedFilter
        when (selectedFilter) {
            APIConstants.ALL -> requireView().findViewById<RadioButton>(R.id.rbAll).isChecked = true
            APIConstants.THIS_DAY -> requireView().findViewById<RadioButton>(R.id.rbToday).isChecked =
                true
            APIConstants.THIS_WEEK -> requireView().findViewById<RadioButton>(R.id.rbWeek).isChecked =
                true
            APIConstants.THIS_MONTH -> requireView().findViewById<RadioButton>(R.id.rbMonth).isChecked =
                true
            APIConstants.THIS_YEAR -> requireView().findViewById<RadioButton>(R.id.rbYear).isChecked =
                true
            else -> {
                requireView().findViewById<RadioButton>(R.id.rbAll).isChecked = true
            }
        }
    }

    private fun configureListener() {
        view?.findViewById<FlexBoxRadioGroup>(R.id.rgFilter)?.setOnCheckedChangeListener { _, checkedId ->
            selectedFilter = getSelectedFilter(checkedId)
        }

        view?.findViewById<FlexBoxRadioGroup>(R.id.rgSort)?.setOnCheckedChangeListener { _, checkedId ->
            selectedSortCondition = getSelectedSort(checkedId)
        }

        // Sends the three fields as they stand, which are the argument values if the user changed
        // nothing, then closes the sheet.
        view?.findViewById<Button>(R.id.btnFilter)?.setOnClickListener {
            listener?.onButtonClick(selectedFilter, selectedSortCondition, selectedSortBy)
            dismiss()
        }

        // The fields are set after the buttons are checked, so they end at ALL, SORT_BY_TIME and
        // SORT_BY_DESC whatever the group callbacks wrote meanwhile.
        view?.findViewById<TextView>(R.id.tvReset)?.setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.rbAll).isChecked = true
            requireView().findViewById<RadioButton>(R.id.rbLatest).isChecked = true

            selectedFilter = APIConstants.ALL
            selectedSortBy = APIConstants.SORT_BY_TIME
            selectedSortCondition = APIConstants.SORT_BY_DESC
        }

        // Closes without calling the listener, so no choice is reported.
        view?.findViewById<ImageView>(R.id.ivClose)?.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Returns the sort condition and also sets selectedSortBy, so one radio id fixes both values;
     * rbAscending, for instance, gives SORT_BY_NAME with SORT_BY_ASC. Any other id yields the same
     * pair as rbOldest.
     */
    private fun getSelectedSort(id: Int): Int {
        return when (id) {
            R.id.rbLatest -> {
                selectedSortBy = APIConstants.SORT_BY_TIME
                APIConstants.SORT_BY_DESC
            }

            R.id.rbOldest -> {
                selectedSortBy = APIConstants.SORT_BY_TIME
                APIConstants.SORT_BY_ASC
            }

            R.id.rbAscending -> {
                selectedSortBy = APIConstants.SORT_BY_NAME
                APIConstants.SORT_BY_ASC
            }

            R.id.rbDescending -> {
                selectedSortBy = APIConstants.SORT_BY_NAME
                APIConstants.SORT_BY_DESC
            }
            else -> {
                selectedSortBy = APIConstants.SORT_BY_TIME
                APIConstants.SORT_BY_ASC
            }
        }
    }

    /**
     * Unknown ids fall back to ALL.
     */
    private fun getSelectedFilter(id: Int): String {
        return when (id) {
            R.id.rbAll -> APIConstants.ALL
            R.id.rbToday -> APIConstants.THIS_DAY
            R.id.rbWeek -> APIConstants.THIS_WEEK
            R.id.rbMonth -> APIConstants.THIS_MONTH
            R.id.rbYear -> APIConstants.THIS_YEAR
            else -> {
                APIConstants.ALL
            }
        }
    }

    fun setListener(listener: OnButtonClickListener) {
        this.listener = listener
    }
}
