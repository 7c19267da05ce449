// Stand-in for the CRM backend, used for runs and tests: the signed-in agent's notifications,
// unread count and read marks.
package crmserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static crmserver.CrmServer.fail;
import static crmserver.CrmServer.ok;

final class NotificationApi {

    static void register(CrmServer s) {
        s.on("GET", "leads/notifications", r -> {
            List<State.Notification> rows = new ArrayList<>();
            for (State.Notification n : r.st.notifications) if (n.userId == r.user.id) rows.add(n);
            rows.sort(Comparator.comparing((State.Notification n) -> n.createdTime).thenComparingInt(n -> n.id).reversed());
            return ok("OK", rows);
        });
        s.on("GET", "leads/notifications/unread-count", r -> {
            int n = 0;
            for (State.Notification x : r.st.notifications) if (x.userId == r.user.id && x.readTime == null) n++;
            return ok("OK", n);
        });
        s.on("GET", "leads/notifications/{}/update-read-time", r -> {
            for (State.Notification n : r.st.notifications) {
                if (n.userId != r.user.id || n.id != Integer.parseInt(r.arg(0))) continue;
                if (n.readTime == null) n.readTime = State.utcNow();
                return ok("Notification has been read", null);
            }
            return fail("Notification not found");
        });
    }

    static void add(State st, long userId, String header, String message, long leadId) {
        State.Notification n = new State.Notification();
        for (State.Notification x : st.notifications) n.id = Math.max(n.id, x.id);
        n.id++;
        n.userId = (int) userId;
        n.header = header;
        n.message = message;
        n.createdTime = State.utcNow();
        n.deliveredTime = n.createdTime;
        n.deepLink = st.deepLink(leadId);
        st.notifications.add(n);
    }
}
