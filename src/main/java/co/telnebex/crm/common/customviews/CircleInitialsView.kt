package co.telnebex.crm.common.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.TypedValue
import android.view.View

/**
 * A filled circle showing the initials of [name], e.g. "Budi Santoso" gives "BS". [textSize] is
 * in sp.
 */
class CircleInitialsView(
    context: Context?,
    circleColor: Int,
    textSize: Float,
    textColor: Int,
    name: String
) : View(context) {

    private val initials = name.trim().split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.first().uppercaseChar().toString() }

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = circleColor }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        textAlign = Paint.Align.CENTER
        this.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, textSize, resources.displayMetrics
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawCircle(cx, cy, minOf(cx, cy), circlePaint)
        // The baseline sits below the centre by half the glyphs' height, centring the text.
        val baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(initials, cx, baseline, textPaint)
    }
}
