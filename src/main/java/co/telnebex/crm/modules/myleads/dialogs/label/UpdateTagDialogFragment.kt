/*
 * Shows a bottom sheet listing labels fetched through UpdateTagController and reports the one the
 * user taps. onViewCreated builds the controller, the adapter and the RecyclerView, then starts
 * the load. The controller calls back into showData, showLoading, hideLoading and
 * showToastMessage, and onDestroyView releases the request.
 */
package co.telnebex.crm.modules.myleads.dialogs.label

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.telnebex.crm.R
import co.telnebex.crm.data.model.response.Label
import co.telnebex.crm.modules.base.RoundedBottomSheetDialogFragment
import co.telnebex.crm.modules.myleads.dialogs.label.adapter.LeadLabelRecyclerViewAdapter
import co.telnebex.crm.modules.myleads.dialogs.label.adapter.TagItemDecoration

class UpdateTagDialogFragment : RoundedBottomSheetDialogFragment() {

    private lateinit var controller :UpdateTagController

    private lateinit var adapter : LeadLabelRecyclerViewAdapter

    /**
     * Set through setOnItemClickListener; with none set, tapping a label still closes the sheet.
     */
    private var listener: UpdateTagDialogFragment.OnItemClickListener? = null

    companion object {
        @JvmStatic
        fun newInstance() =  UpdateTagDialogFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_update_tag_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        controller  = UpdateTagController(this)
        // Each tap passes the label to the listener and then dismisses, so only one label can be
        // chosen per opening.
        adapter = LeadLabelRecyclerViewAdapter {
            listener?.onItemClick(label = it)
            dismiss()
        }
        requireView().findViewById<RecyclerView>(R.id.rvLabel).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rvLabel).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvLabel).addItemDecoration(TagItemDecoration(
            context = requireContext(), 1, 16))
        // Started only after adapter is assigned, because showData reads the lateinit adapter and
        // would throw if it were still unset.
        controller.getLabel()
    }

    // The label request started in onViewCreated ends with the view, so a closed sheet is no
    // longer called back.
    override fun onDestroyView() {
        controller.cleanUpResource()
        super.onDestroyView()
    }

    fun showLoading() {

    }

    fun showToastMessage(message: String?){

    }

    fun hideLoading() {

    }

    fun showData(data: List<Label>?) {
        // The list, null included, goes to the adapter as received.
        adapter.submitList(data)
    }

    interface OnItemClickListener{
        fun onItemClick(
            label: Label,
        )
    }

    fun setOnItemClickListener(listener: UpdateTagDialogFragment.OnItemClickListener){
        this.listener = listener
    }
}
