/*
 * Shows the agents under the current manager. On each onResume it creates an AgentListController
 * and asks it for the list. The controller calls back into showLoading and initAgents, which
 * builds a fresh AgentAdapter with this activity as its click listener. Tapping a row opens
 * AgentGroupActivity for that agent.
 */
package co.telnebex.crm.modules.agentmanagement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import co.telnebex.crm.R
import co.telnebex.crm.data.model.Agent
import co.telnebex.crm.modules.agentmanagement.agentgroup.AgentGroupActivity
import co.telnebex.crm.modules.base.BaseActivity

import kotlinx.android.synthetic.main.activity_agent_list.*

class AgentListActivity : BaseActivity(), AgentAdapter.OnItemClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agent_list)

        //action bar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        initActionBar(toolbar, getString(R.string.agents_management))

    }

    override fun onItemClick(item: Agent) {
        //open agent lead groups
        AgentGroupActivity.start(this, item)
    }

    // Fetching here rather than in onCreate reloads the list every time the screen comes back to
    // the foreground, for example after returning from an agent's detail screen.
    override fun onResume() {
        super.onResume()
        //get agents data
        getAgents()
    }

    private fun getAgents() {
        val controller =
            AgentListController(
                this
            )
        controller.getAgentList()

    }

    // Swaps between the shimmer placeholder and the list. The controller calls it with true before
    // the request and with false once the request succeeds or fails.
    fun showLoading(isShow: Boolean) {
        if (isShow) {
            //hide list
            recycler_agents.visibility = View.GONE

            //show shimmer
            shimmer_agents.startShimmer()
            shimmer_agents.visibility = View.VISIBLE
        } else {
            //hide shimmer
            shimmer_agents.stopShimmer()
            shimmer_agents.visibility = View.GONE

            //show list
            recycler_agents.visibility = View.VISIBLE
        }
    }

    // Each load replaces the previous adapter, so the rows always reflect the latest response.
    fun initAgents(data: ArrayList<Agent>) {
        val adapter =
            AgentAdapter(data, this)
        adapter.listener = this

        recycler_agents.layoutManager = LinearLayoutManager(this)
        // Tells RecyclerView that adapter changes do not alter the list's own size, so it can skip
        // relayout of the container.
        recycler_agents.setHasFixedSize(true)
        recycler_agents.adapter = adapter

    }

    companion object {
        fun start(context: Context) {
            val starter = Intent(context, AgentListActivity::class.java)
            context.startActivity(starter)
        }
    }
}
