// Stand-in for the CRM backend, used for runs and tests: incoming-lead offers (check, 45 s timer,
// reset, accept, decline and the decline reason).
package crmserver;

import com.google.gson.JsonObject;

import static crmserver.CrmServer.fail;
import static crmserver.CrmServer.ok;

/**
 * An offer's 45 s start when it first reaches the agent (check, get-timer or timer/reset), as if
 * its push went out then; after that it is pending until accepted, declined or timed out.
 */
final class OfferApi {

    static final long OFFER_MS = 45_000;

    static void register(CrmServer s) {
        s.on("GET", "leads/check/{}", r -> pending(r, r.arg(0)) != null
                ? ok("Lead is waiting for you", null) : fail("Lead is no longer available"));
        s.on("GET", "leads/get-timer/{}", r -> {
            State.Offer o = pending(r, r.arg(0));
            if (o == null) return fail("Lead is no longer available");
            JsonObject d = new JsonObject();
            d.addProperty("value", Math.max(1, (o.expiresAt - System.currentTimeMillis() + 999) / 1000));
            return ok("OK", d);
        });
        s.on("GET", "timer/reset", r -> {
            int n = 0;
            for (State.Offer o : r.st.offers) {
                if (o.agentId == r.user.id && live(o)) {
                    o.expiresAt = System.currentTimeMillis() + OFFER_MS;
                    n++;
                }
            }
            return ok(n + " offer timer(s) reset", null);
        });
        s.on("POST", "leads/accept", r -> {
            State.Offer o = pending(r, r.p("leadId"));
            if (o == null) return fail("Lead is no longer available");
            o.state = "accepted";
            State.Lead l = r.st.lead(o.leadId);
            l.ownerId = r.user.id;
            r.st.setStatus(l, 0);
            l.updatedTime = State.utcNow();
            State.Log g = new State.Log();
            g.leadId = l.id;
            g.actionId = 7;
            g.actionString = "Lead accepted by " + r.user.fullName;
            g.notes = "";
            LogApi.add(r.st, l, g);
            NotificationApi.add(r.st, r.user.id, "New lead", l.name + " is now your lead", l.id);
            return ok("Lead " + l.name + " has been accepted", null);
        });
        s.on("POST", "leads/decline", r -> {
            State.Offer o = pending(r, r.p("leadId"));
            if (o == null) return fail("Lead is no longer available");
            o.state = "declined";
            State.Decline d = new State.Decline();
            d.id = r.st.declines.size() + 1;
            d.leadId = o.leadId;
            d.agentId = r.user.id;
            d.reason = r.p("reason");
            d.otherReason = r.p("otherReason");
            d.time = State.utcNow();
            r.st.declines.add(d);
            return ok("Lead has been declined", d.id);
        });
        s.on("POST", "leads/decline/update", r -> {
            State.Decline found = null;
            Integer id = r.i("actionId");
            for (State.Decline d : r.st.declines) {
                if (d.agentId != r.user.id || !String.valueOf(d.leadId).equals(r.p("leadId"))) continue;
                found = d; // the latest decline of the lead, unless the one with that id comes up
                if (id != null && d.id == id) break;
            }
            if (found == null) return fail("No decline of this lead was found");
            if (r.p("reason") == null || r.p("reason").trim().isEmpty()) return fail("Please choose a reason");
            found.reason = r.p("reason");
            found.otherReason = r.p("otherReason");
            return ok("Thank you, your reason has been saved", null);
        });
    }

    /** The caller's pending offer of that lead (starting its clock on first contact), or null. */
    private static State.Offer pending(CrmServer.Req r, String leadId) {
        if (leadId == null) return null;
        for (State.Offer o : r.st.offers) {
            if (o.agentId != r.user.id || !String.valueOf(o.leadId).equals(leadId.trim()) || !live(o)) continue;
            if (o.expiresAt == null) o.expiresAt = System.currentTimeMillis() + OFFER_MS;
            return o;
        }
        return null;
    }

    private static boolean live(State.Offer o) {
        return "pending".equals(o.state) && (o.expiresAt == null || o.expiresAt > System.currentTimeMillis());
    }
}
