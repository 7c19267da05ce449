package co.telnebex.crm.modules.base

import android.os.Bundle

import co.telnebex.crm.R

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet fragment whose dialog is built with BottomSheetDialogTheme, which getTheme
 * returns for every subclass.
 */
abstract class RoundedBottomSheetDialogFragment : BottomSheetDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun getTheme() = R.style.BottomSheetDialogTheme
}
