/*
 * Keeps one checked RadioButton among the group's direct children. onViewAdded gives each one an
 * id and attaches childListener, which routes a check to check; that records checkedId, unchecks
 * the others and notifies listener.
 */
package co.telnebex.crm.common.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioButton
import com.google.android.flexbox.FlexboxLayout

/**
 * A RadioGroup whose RadioButtons wrap into rows. Only its direct RadioButton children take part:
 * checking one, by a tap or from code, unchecks the others and reports the checked id.
 */
class FlexBoxRadioGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FlexboxLayout(context, attrs) {

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(group: FlexBoxRadioGroup, checkedId: Int)
    }

    private var checkedId = View.NO_ID
    private var listener: OnCheckedChangeListener? = null

    private val childListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
        if (isChecked) check(button)
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is RadioButton) {
            // Selection is tracked by id, so each button needs its own; two buttons left at NO_ID
            // would look alike to check.
            if (child.id == View.NO_ID) child.id = View.generateViewId()
            // A child added already checked takes over the selection and unchecks any earlier one.
            if (child.isChecked) check(child)
            child.setOnCheckedChangeListener(childListener)
        }
    }

    private fun check(button: CompoundButton) {
        if (button.id == checkedId) return
        checkedId = button.id
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Unchecking fires childListener with false, which it ignores, so this does not
            // recurse.
            if (child is RadioButton && child !== button) child.isChecked = false
        }
        listener?.onCheckedChanged(this, checkedId)
    }
}
