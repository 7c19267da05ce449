/*
 * Menu identifiers numbered from 0 to 2 with no gaps.
 */
package co.telnebex.crm.constants

object NavigationConstants {
    val MENU_DASHBOARD = 0
    val MENU_MY_LEADS = 1
    val MENU_PROFILE = 2
}
