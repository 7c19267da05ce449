// A small stand-in for the CircularProgressBar widget of the circular-progress-bar library, which
// no registry here serves. It holds only what the app calls: a ring on which the progress, as a
// share of maximum, is drawn as an arc from the top, animated over progressAnimationDuration.
package com.budiyev.android.circularprogressbar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CircularProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var maximum = 100f
        set(value) {
            field = value
            invalidate()
        }

    /** Milliseconds over which a new progress is animated. */
    var progressAnimationDuration = 100L

    /**
     * The smallest sweep of the library's indeterminate mode. This stand-in draws only the
     * determinate arc, so the value is kept but not drawn.
     */
    var indeterminateMinimumAngle = 45f

    private var drawnProgress = 0f
    private var animator: ValueAnimator? = null
    private val bounds = RectF()
    private val density = resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6 * density
        color = Color.LTGRAY
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6 * density
        val a = context.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent))
        color = a.getColor(0, Color.DKGRAY)
        a.recycle()
    }

    fun setProgress(progress: Float) {
        animator?.cancel()
        if (progressAnimationDuration <= 0) {
            drawnProgress = progress
            invalidate()
            return
        }
        animator = ValueAnimator.ofFloat(drawnProgress, progress).apply {
            duration = progressAnimationDuration
            addUpdateListener {
                drawnProgress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = (64 * density).toInt()
        setMeasuredDimension(
            resolveSize(size, widthMeasureSpec),
            resolveSize(size, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = trackPaint.strokeWidth / 2
        val side = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom)
        val left = paddingLeft + (width - paddingLeft - paddingRight - side) / 2f
        val top = paddingTop + (height - paddingTop - paddingBottom - side) / 2f
        bounds.set(left + inset, top + inset, left + side - inset, top + side - inset)
        canvas.drawOval(bounds, trackPaint)
        if (maximum > 0) {
            val sweep = 360f * (drawnProgress / maximum).coerceIn(0f, 1f)
            canvas.drawArc(bounds, -90f, sweep, false, progressPaint)
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }
}
