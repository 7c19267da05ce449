/*
 * Replaces whatever fragment fills a container with the given one, in one transaction kept off the
 * back stack.
 */
package co.telnebex.crm.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object ActivityUtils {
    fun replaceFragmentToActivity(manager: FragmentManager, fragment: Fragment, frameId: kotlin.Int) {
        val transaction = manager.beginTransaction()
        transaction.replace(frameId, fragment)
        transaction.commit()
    }
}
