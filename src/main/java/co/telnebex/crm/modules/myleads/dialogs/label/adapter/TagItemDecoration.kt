/*
 * Spaces and divides list rows. getItemOffsets reserves spacing pixels under each row, and onDraw
 * paints a dividerHeight-tall grey bar centred in that gap; both ask isLast, so the final row gets
 * neither.
 */
package co.telnebex.crm.modules.myleads.dialogs.label.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Separates the rows of a vertical list by [spacingDp] dp, with a divider [dividerDp] dp thick
 * drawn in the middle of each gap. The last row gets neither.
 */
class TagItemDecoration(context: Context, dividerDp: Int, spacingDp: Int) :
    RecyclerView.ItemDecoration() {

    private val density = context.resources.displayMetrics.density
    private val dividerHeight = dividerDp * density
    /**
     * Rounded half-up to whole pixels because Rect offsets are ints; for example, 3 dp at density
     * 1.5 is 4.5, which becomes 5. dividerHeight stays a float for drawRect.
     */
    private val spacing = (spacingDp * density + 0.5f).toInt()
    private val paint = Paint().apply { color = Color.LTGRAY }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        if (!isLast(view, parent)) outRect.bottom = spacing
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isLast(child, parent)) continue
            // Centres the bar in the gap: with spacing 5 and dividerHeight 1.5, it starts 1.75 px
            // below the row. translationY keeps it with a row that is moving.
            val top = child.bottom + child.translationY + (spacing - dividerHeight) / 2
            c.drawRect(
                parent.paddingLeft.toFloat(), top,
                (parent.width - parent.paddingRight).toFloat(), top + dividerHeight, paint
            )
        }
    }

    private fun isLast(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position counts as last, so it gets no gap or divider.
        return position == RecyclerView.NO_POSITION || position == (parent.adapter?.itemCount ?: 0) - 1
    }
}
