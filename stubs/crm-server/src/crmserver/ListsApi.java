// Stand-in for the CRM backend, used for runs and tests: the seeded lists (options, labels,
// projects, countries, decline reasons, status reasons).
package crmserver;

import static crmserver.CrmServer.ok;

final class ListsApi {

    static void register(CrmServer s) {
        s.on("GET", "leads/label/options", r -> ok("OK", r.st.labels));
        s.on("GET", "leads/source/options", r -> ok("OK", r.st.sources));
        s.on("GET", "leads/budget/options", r -> ok("OK", r.st.budgets));
        s.on("GET", "leads/purpose/options", r -> ok("OK", r.st.purposes));
        s.on("GET", "leads/timeline/options", r -> ok("OK", r.st.timelines));
        s.on("GET", "leads/status/options", r -> ok("OK", r.st.statuses));
        s.on("GET", "project/list", r -> ok("OK", r.st.projects));
        s.on("GET", "reasons/decline", r -> ok("OK", r.st.declineReasons));
        s.on("GET", "reasons/list", r -> ok("OK", r.st.statusReasons));
        s.open("GET", "countries", r -> ok("OK", r.st.countries));
    }
}
