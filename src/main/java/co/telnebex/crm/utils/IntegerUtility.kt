/*
 * Converts dp to whole pixels; at density 2.0, 8.dp gives 16.
 */
package co.telnebex.crm.utils

import android.content.res.Resources

val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
