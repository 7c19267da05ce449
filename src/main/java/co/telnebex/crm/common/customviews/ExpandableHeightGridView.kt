package co.telnebex.crm.common.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * A GridView that, when [isExpanded], takes the height of all its rows instead of scrolling, so
 * it shows whole inside a ScrollView.
 */
class ExpandableHeightGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GridView(context, attrs) {

    var isExpanded = false
        set(value) {
            field = value
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isExpanded) {
            // The largest size a MeasureSpec can carry, as an upper bound for the rows' height.
            val fullHeight = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, fullHeight)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
