/*
 * Shows a single follow-up list for past items: it sets the layout and toolbar title, then puts a
 * FollowUpFragment built with "past" into the content container.
 */
package co.telnebex.crm.modules.dashboard.followup

import android.os.Bundle
import co.telnebex.crm.R
import co.telnebex.crm.modules.base.BaseActivity
import co.telnebex.crm.utils.ActivityUtils
import kotlinx.android.synthetic.main.activity_follow_up_past.*

class FollowUpPastActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_up_past)
        initActionBar(toolbar, getString(R.string.title_follow_up_past))
        ActivityUtils.replaceFragmentToActivity(
            supportFragmentManager, FollowUpFragment("past"),
            R.id.content
        )
    }
}
