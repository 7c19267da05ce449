/*
 * Dialog that lets the user type a free-text buyer purpose. newInstance stores an optional Option
 * in the fragment arguments. onViewCreated reads it back and pre-fills the field with its
 * optionValue. Submit writes the typed text into that Option's optionValue and hands it to the
 * listener, while Cancel only notifies it. The listener is a plain field set by setListener, and
 * both buttons dismiss the dialog whether or not one is set.
 */
package co.telnebex.crm.modules.createleads.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import co.telnebex.crm.R
import co.telnebex.crm.data.model.Option

class OtherBuyerPurposeDialogFragment : DialogFragment() {

    private var listener: SubmitDialogListener? = null
    private var buyerPurpose: Option? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set in onCreate, before the dialog is built, or it has no effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Replaces the window background with the rounded drawable so the rounded corners show
        // around the layout.
        dialog?.window?.setBackgroundDrawableResource(R.drawable.bg_rounded_dialog)

        return inflater.inflate(R.layout.fragment_other_buyer_purpose_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before configurePurpose, which reads the buyerPurpose this call loads from the
        // arguments.
        checkPurposeData()
        configurePurpose()
        configureOnClick()
    }

    private fun checkPurposeData() {
        buyerPurpose = arguments?.getParcelable(PURPOSE)
    }

    private fun configureOnClick() {
        view?.findViewById<TextView>(R.id.tvSubmit)!!.setOnClickListener {
            // Empty input keeps the dialog open and shows an error on the field, so onSubmit only
            // ever fires with non-empty text.
            if (view?.findViewById<EditText>(R.id.etBuyerPurpose)!!.text.isNotEmpty()) {
                // When the dialog was opened without an Option, buyerPurpose is null. The text is
                // then dropped and onSubmit receives null.
                buyerPurpose?.optionValue =  view?.findViewById<EditText>(R.id.etBuyerPurpose)!!.text.toString()

                listener?.onSubmit(buyerPurpose)
                dismiss()
            }
            else {
                view?.findViewById<EditText>(R.id.etBuyerPurpose)!!.error = resources.getString(R.string.insert_the_purpose)
            }
        }

        view?.findViewById<TextView>(R.id.tvCancel)!!.setOnClickListener {
            listener?.onCancel()
            dismiss()
        }
    }

    private fun configurePurpose() {
        // A null buyerPurpose or optionValue passes null to setText, which leaves the field blank.
        view?.findViewById<EditText>(R.id.etBuyerPurpose)!!.setText(buyerPurpose?.optionValue)
    }

    fun setListener(listener: SubmitDialogListener) {
        this.listener = listener
    }

    companion object {
        private const val PURPOSE = "PURPOSE"

        @JvmStatic
        fun newInstance(purpose: Option? = null): OtherBuyerPurposeDialogFragment {
            val fragment = OtherBuyerPurposeDialogFragment()
            val bundle = Bundle()
            bundle.putParcelable(PURPOSE, purpose)
            fragment.arguments = bundle
            return fragment
        }
    }

    interface SubmitDialogListener {
        fun onSubmit(buyerPurpose: Option?)
        fun onCancel()
    }
}
