/*
 * Visibility shorthands for a View; gone also frees its layout space.
 */
package co.telnebex.crm.utils

import android.view.View

fun View.gone(){
    this.visibility = View.GONE
}

fun View.visible(){
    this.visibility = View.VISIBLE
}

fun View.invisible(){
    this.visibility = View.INVISIBLE
}
