/*
 * Shows a title-less confirmation dialog for deleting one lead and reports the choice to a
 * listener supplied by the caller. newInstance stores the lead id in the fragment arguments, and
 * the caller then registers a DeleteConfirmationListener with setListener before showing the
 * dialog. On Confirm the id is read back from the arguments and passed to onConfirmed. Either
 * button dismisses the dialog.
 */
package co.telnebex.crm.modules.myleads.details.delete

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import co.telnebex.crm.R

import kotlinx.android.synthetic.main.fragment_delete_lead_confirmation_dialog.*

class DeleteLeadConfirmationDialogFragment : DialogFragment() {

    // The listener is held only in this field and not in the arguments, so it is lost when the
    // fragment is recreated. With no listener, Confirm only dismisses the dialog.
    private var listener: DeleteConfirmationListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.setBackgroundDrawableResource(R.drawable.bg_rounded_dialog)

        return inflater.inflate(R.layout.fragment_delete_lead_confirmation_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureOnClick()
    }

    private fun configureOnClick() {
        tvConfirm.setOnClickListener {
            val idLead = arguments?.getString(ID_LEAD)
            listener?.onConfirmed(idLead)
            dismiss()
        }

        tvCancel.setOnClickListener {
            dismiss()
        }
    }

    fun setListener(listener: DeleteConfirmationListener) {
        this.listener = listener
    }

    interface DeleteConfirmationListener {
        fun onConfirmed(id: String?)
    }

    companion object {
        private const val ID_LEAD = "ID_LEAD"

        @JvmStatic
        fun newInstance(idLead: String?): DeleteLeadConfirmationDialogFragment {
            return DeleteLeadConfirmationDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ID_LEAD, idLead)
                }
            }
        }
    }
}
