// Stand-in for the CRM backend, used for runs and tests: a manager's agents, their groups and
// the probability of each group membership.
package crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static crmserver.CrmServer.fail;
import static crmserver.CrmServer.ok;

final class AgentApi {

    static void register(CrmServer s) {
        s.on("GET", "management-agents", r -> {
            if (!r.user.isManager) return empty("Only managers can see agents");
            JsonArray data = new JsonArray();
            for (State.Agent a : r.st.agents) {
                if (a.managerId != null && a.managerId == r.user.id) data.add(agent(r.st, a));
            }
            return ok("OK", data);
        });
        s.on("GET", "management-agents/groups/{}", r -> {
            State.Agent a = r.st.agent(Long.parseLong(r.arg(0)));
            if (a == null || !leads(r.user, a)) return empty("Agent not found");
            JsonArray data = new JsonArray();
            for (State.Membership m : r.st.memberships) {
                if (m.agentId != a.id) continue;
                JsonObject o = new JsonObject();
                o.addProperty("userGroupId", m.userGroupId);
                JsonObject group = State.find(r.st.groups, "groupId", m.groupId);
                o.add("group", group);
                o.add("project", State.find(r.st.projects, "id", m.projectId));
                o.add("agent", agent(r.st, a));
                o.addProperty("probability", m.probability);
                o.add("countLead", count(r.st, a, m.projectId));
                data.add(o);
            }
            return ok("OK", data);
        });
        s.on("PUT", "management-agents/groups/agent/{}", r -> {
            Integer p = r.i("probability");
            if (p == null || p < 0 || p > 100 || p % 25 != 0) return fail("Probability must be 0, 25, 50, 75 or 100");
            for (State.Membership m : r.st.memberships) {
                State.Agent a = r.st.agent(m.agentId);
                if (!m.userGroupId.equals(r.arg(0)) || a == null || !leads(r.user, a)) continue;
                m.probability = p;
                return ok("Probability has been set to " + p + "%", null);
            }
            return fail("Group membership not found");
        });
    }

    /** A manager leads the agents under them, and everyone leads themselves. */
    private static boolean leads(State.Agent user, State.Agent a) {
        return a.id == user.id || (user.isManager && a.managerId != null && a.managerId == user.id);
    }

    private static JsonObject empty(String message) {
        JsonObject o = fail(message);
        o.add("data", new JsonArray());
        return o;
    }

    private static JsonObject agent(State st, State.Agent a) {
        JsonObject o = State.OUT.toJsonTree(a).getAsJsonObject();
        o.addProperty("phoneNumber", a.telephone);
        o.add("countLead", count(st, a, null));
        return o;
    }

    /** The agent's leads by status, in one project or all. */
    private static JsonObject count(State st, State.Agent a, Integer projectId) {
        int[] n = new int[4];
        int all = 0;
        for (State.Lead l : st.leads) {
            if (l.ownerId == null || l.ownerId != a.id) continue;
            if (projectId != null && !projectId.toString().equals(l.projectId)) continue;
            all++;
            if (l.status.statusId >= 0 && l.status.statusId < 4) n[l.status.statusId]++;
        }
        JsonObject c = new JsonObject();
        c.addProperty("assign", all);
        c.addProperty("inProgress", n[0]);
        c.addProperty("won", n[1]);
        c.addProperty("drop", n[2]);
        return c;
    }
}
