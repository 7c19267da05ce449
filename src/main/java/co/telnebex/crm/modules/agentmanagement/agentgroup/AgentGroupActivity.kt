/*
 * Detail screen for one agent, passed in the launching intent. It shows the agent's contact
 * details, availability, lead counts and a circular initials view, then loads the agent's groups
 * into a list. Each onResume creates an AgentGroupController that fetches the groups by the
 * agent's id. The public showLoading, initAgentGroups and refreshList methods update the loading
 * state and the list. updateAgentProbability hands a changed AgentGroup to a new controller.
 */
package co.telnebex.crm.modules.agentmanagement.agentgroup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import co.telnebex.crm.R
import co.telnebex.crm.common.customviews.CircleInitialsView
import co.telnebex.crm.constants.KeyConstants
import co.telnebex.crm.data.model.Agent
import co.telnebex.crm.data.model.AgentGroup
import co.telnebex.crm.data.model.UserProfile
import co.telnebex.crm.modules.base.BaseActivity

import kotlinx.android.synthetic.main.activity_agent_group.*

class AgentGroupActivity : BaseActivity() {
    // Starts as an empty Agent so the field is never null. It stays empty when the intent carries
    // no agent, and the group request then uses that empty agent's id.
    var agent: Agent = Agent()
    private lateinit var adapter: AgentGroupAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agent_group)

        //get agent from intent
        if (intent.getSerializableExtra(KeyConstants.AGENT) != null) {
            // The header is filled only when the extra is present; otherwise its views keep their
            // layout defaults.
            agent = intent.getSerializableExtra(KeyConstants.AGENT) as Agent

            //init agent details
            initAgent()
        }

        //action bar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        initActionBar(toolbar, getString(R.string.agent_detail))

    }

    private fun initAgent() {
        val agentObj = agent
        name.text = agentObj.fullName
        phone.text = agentObj.phoneNumber
        email.text = agentObj.email

        //init status
        initStatus(agentObj.availabilityStatus)

        count_in_progress.text = agentObj.countLead?.inProgress.toString()
        count_won.text = agentObj.countLead?.won.toString()
        count_dropped.text = agentObj.countLead?.drop.toString()

        //init initial view
        initInitialView(agentObj.fullName.toString())

    }

    private fun initStatus(agentStatus: Int?) {
        // Same rule as the list rows: null or anything other than STATUS_AVAILABLE shows as
        // unavailable.
        if (agentStatus == null || agentStatus != UserProfile.STATUS_AVAILABLE) {
            //unavailable
            status.text = getString(R.string.unavailable)
            status.background = getDrawable(R.drawable.bg_status_dropped)

        } else {
            //available
            status.text = getString(R.string.available)
            status.background = getDrawable(R.drawable.bg_status_contacted)

        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading the groups on each resume keeps them current after coming back to this screen.
        getAgentGroups()
    }

    fun initInitialView(name: String) {
        try {
            val initialView = CircleInitialsView(
                this,
                ContextCompat.getColor(this, R.color.text_color_pink),
                24f,
                ContextCompat.getColor(this, R.color.white),
                name
            )
            // ViewGroup.LayoutParams sizes are in pixels, so the initials circle is 150 by 150
            // pixels whatever the screen density.
            val params = ViewGroup.LayoutParams(
                150,
                150
            )
            initialView.layoutParams = params

            // Clearing the container first keeps a second initials view from stacking up if this
            // runs again.
            layout_initial.removeAllViews()
            layout_initial.addView(initialView)
        } catch (e: Exception) {
            // A failure while building the view is only logged, and the screen carries on without
            // the initials circle.
            e.printStackTrace()
        }
    }

    private fun getAgentGroups() {
        val controller =
            AgentGroupController(this)
        controller.getAgentGroupDetail(agent.id.toString())

    }

    fun showLoading(isShow: Boolean) {
        if (isShow) {
            //hide list
            recycler_agent_group.visibility = View.GONE

            //show shimmer
            shimmer_agents.startShimmer()
            shimmer_agents.visibility = View.VISIBLE
        } else {
            //hide shimmer
            shimmer_agents.stopShimmer()
            shimmer_agents.visibility = View.GONE

            //show list
            recycler_agent_group.visibility = View.VISIBLE
        }
    }

    fun refreshList() {
        // Requires initAgentGroups to have run first; until then the lateinit adapter is
        // unassigned and accessing it throws.
        adapter.notifyDataSetChanged()
    }

    fun initAgentGroups(data: ArrayList<AgentGroup>) {
        // A new adapter is created on each load, so refreshList redraws whichever list was loaded
        // last.
        adapter = AgentGroupAdapter(data, this)

        recycler_agent_group.layoutManager = LinearLayoutManager(this)
        recycler_agent_group.setHasFixedSize(true)
        recycler_agent_group.adapter = adapter

    }

    companion object {
        fun start(context: Context, agent: Agent) {
            val starter = Intent(context, AgentGroupActivity::class.java)
            // The agent travels as a Serializable extra, which matches the cast in onCreate.
            starter.putExtra(KeyConstants.AGENT, agent)
            context.startActivity(starter)
        }
    }

    fun updateAgentProbability(agentGroup: AgentGroup) {
        val controller =
            AgentGroupController(this)
        // Uses a new controller for each update; the request itself is handled by
        // AgentGroupController.
        controller.updateProbability(agentGroup)
    }
}
