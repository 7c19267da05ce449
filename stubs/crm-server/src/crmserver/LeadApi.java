// Stand-in for the CRM backend, used for runs and tests: lead lists, counts, create, update,
// details, label, status, return, delete and closing.
package crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static crmserver.CrmServer.fail;
import static crmserver.CrmServer.ok;

final class LeadApi {

    static void register(CrmServer s) {
        s.on("GET", "leads/{}", LeadApi::list);
        s.on("GET", "leads/count/{}", r -> {
            int status = Integer.parseInt(r.arg(0));
            int n = 0;
            for (State.Lead l : r.st.leads) {
                if (mine(r, l) && l.status.statusId == status && inWindow(l, r.p("filterBy"))) n++;
            }
            JsonObject d = new JsonObject();
            d.addProperty("leadCount", n);
            return ok("OK", d);
        });
        s.on("POST", "leads/create", r -> {
            State.Lead l = new State.Lead();
            String error = apply(r, l, null);
            if (error != null) return fail(error);
            l.id = r.st.newId();
            l.ownerId = r.user.id;
            l.createdDate = State.utcNow();
            l.createdTime = l.createdDate;
            l.updatedTime = l.createdDate;
            l.timestamp = String.valueOf(System.currentTimeMillis());
            r.st.leads.add(l);
            return ok("Lead " + l.name + " has been created", String.valueOf(l.id));
        });
        s.on("PUT", "leads/{}/update", r -> {
            State.Lead l = own(r, r.arg(0));
            if (l == null) return fail("Lead not found");
            String error = apply(r, l, l);
            if (error != null) return fail(error);
            l.updatedTime = State.utcNow();
            return ok("Lead " + l.name + " has been updated", String.valueOf(l.id));
        });
        s.on("GET", "leads/{}/detail", r -> {
            State.Lead l = r.st.lead(Long.parseLong(r.arg(0)));
            if (l == null || !r.st.canSee(r.user, l)) return fail("Lead not found");
            return ok("OK", view(r.st, l));
        });
        s.on("PUT", "leads/{}/status-agent", r -> {
            State.Lead l = own(r, r.arg(0));
            if (l == null) return fail("Lead not found");
            Integer label = r.i("leadStatusAgent");
            if (State.find(r.st.labels, "optionValue", label) == null) return fail("Unknown label");
            r.st.setLabel(l, label);
            l.updatedTime = State.utcNow();
            return ok("Label has been updated", null);
        });
        s.on("DELETE", "leads/{}/delete", r -> {
            State.Lead l = own(r, r.arg(0));
            if (l == null) return fail("Lead not found");
            r.st.leads.remove(l);
            r.st.logs.removeIf(g -> g.leadId == l.id);
            r.st.offers.removeIf(o -> o.leadId == l.id);
            return ok("Lead " + l.name + " has been deleted", null);
        });
        s.on("POST", "leads/return", r -> {
            State.Lead l = own(r, r.p("leadId"));
            if (l == null) return fail("Lead not found");
            l.ownerId = null;
            l.updatedTime = State.utcNow();
            return ok("Lead " + l.name + " has been returned", null);
        });
        s.on("PUT", "leads/{}/status", r -> {
            State.Lead l = own(r, r.arg(0));
            if (l == null) return fail("Lead not found");
            Integer type = r.i("actionType");
            if (type == null || State.find(r.st.statuses, "optionValue", type) == null) return fail("Unknown status");
            Integer reasonId = r.i("actionReasonId");
            String label = r.p("actionReasonLabel");
            JsonObject reason = State.find(r.st.statusReasons, "id", reasonId);
            if ((label == null || label.isEmpty()) && reason != null) label = reason.get("actionName").getAsString();
            r.st.setStatus(l, type);
            l.leadStatus = new State.Ref(reasonId, label);
            l.updatedTime = State.utcNow();
            return ok("Status of " + l.name + " is now " + l.status.statusLabel, null);
        });
        s.on("POST", "leads/closing", r -> {
            JsonObject req = new JsonParser().parse(r.body).getAsJsonObject();
            State.Lead l = own(r, req.has("leadId") ? req.get("leadId").getAsString() : null);
            if (l == null) return fail("Lead not found");
            if (!req.has("date") || !req.has("amount") || req.get("amount").getAsLong() <= 0) {
                return fail("Closing date and amount are required");
            }
            if (!req.has("projectId") || State.find(r.st.projects, "id", req.get("projectId").getAsString()) == null) {
                return fail("Unknown project");
            }
            req.addProperty("id", r.st.newId());
            req.addProperty("agentId", r.user.id);
            req.addProperty("createdTime", State.utcNow());
            r.st.closings.add(req);
            State.Log g = new State.Log();
            g.leadId = l.id;
            g.actionId = 8;
            g.actionString = "Closed, amount " + req.get("amount").getAsString() + " on " + req.get("date").getAsString();
            g.notes = "";
            LogApi.add(r.st, l, g);
            return ok("Closing of " + l.name + " has been saved", null);
        });
    }

    /** Paged list of the caller's leads in one status; also the label chips of in-progress leads. */
    private static JsonObject list(CrmServer.Req r) {
        int status = Integer.parseInt(r.arg(0));
        String keyword = r.p("keyword") == null ? "" : r.p("keyword").trim().toLowerCase(Locale.ROOT);
        Integer label = r.i("status");
        List<State.Lead> rows = new ArrayList<>();
        for (State.Lead l : r.st.leads) {
            if (!mine(r, l) || l.status.statusId != status || !inWindow(l, r.p("filterBy"))) continue;
            if (label != null && !label.equals(l.labelId)) continue;
            if (!keyword.isEmpty() && !(has(l.name, keyword) || has(l.telephone, keyword) || has(l.email, keyword))) continue;
            rows.add(view(r.st, l));
        }
        Comparator<State.Lead> order = r.i("sortBy", 1) == 2
                ? Comparator.comparing((State.Lead l) -> l.name.toLowerCase(Locale.ROOT))
                : Comparator.comparing(LeadApi::lastAction);
        order = order.thenComparingLong(l -> l.id);
        rows.sort(r.i("sortCondition", 2) == 1 ? order : order.reversed());
        int limit = r.i("pageLimit", Math.max(rows.size(), 1));
        JsonObject resp = CrmServer.page(CrmServer.slice(rows, r.i("page", 0) * limit, limit), rows.size());
        JsonArray chips = new JsonArray();
        for (JsonElement e : r.st.labels) {
            JsonObject o = e.getAsJsonObject();
            int id = o.get("optionValue").getAsInt();
            int total = 0;
            for (State.Lead l : r.st.leads) {
                if (mine(r, l) && l.status.statusId == 0 && Integer.valueOf(id).equals(l.labelId)) total++;
            }
            JsonObject chip = new JsonObject();
            chip.addProperty("id", id);
            chip.addProperty("name", o.get("optionName").getAsString());
            chip.addProperty("color", o.get("optionColor").getAsString());
            chip.addProperty("total", total);
            chips.add(chip);
        }
        resp.add("countLeadStatusAgent", chips);
        return resp;
    }

    /** Checks and copies the create / update form onto the lead; gives the error text, or null. */
    private static String apply(CrmServer.Req r, State.Lead l, State.Lead self) {
        String name = r.p("fullName"), phone = r.p("telephone");
        if (name == null || name.trim().isEmpty()) return "Name is required";
        if (phone == null || phone.trim().length() < 6) return "A valid phone number is required";
        for (State.Lead other : r.st.leads) {
            if (other != self && phone.trim().equals(other.telephone)) {
                return "A lead with phone number " + phone.trim() + " already exists";
            }
        }
        Integer source = r.i("source");
        if (source != null && State.find(r.st.sources, "optionId", source) == null) return "Unknown source";
        Integer project = r.i("projectInterestId");
        if (project != null && State.find(r.st.projects, "id", project) == null) return "Unknown project";
        int status = r.i("statusProject", self == null ? 0 : self.status.statusId);
        if (State.find(r.st.statuses, "optionValue", status) == null) return "Unknown status";
        Integer label = r.i("leadStatusAgent");
        if (label != null && State.find(r.st.labels, "optionValue", label) == null) return "Unknown label";
        l.name = name.trim();
        l.telephone = phone.trim();
        l.email = r.p("email");
        l.notes = r.p("notes");
        l.sourceId = source;
        l.leadSource = State.optionName(r.st.sources, "optionId", source);
        l.projectId = project == null ? null : project.toString();
        l.projectName = State.optionName(r.st.projects, "id", project);
        l.purpose = r.p("purpose");
        boolean others = l.purpose != null && l.purpose.toLowerCase(Locale.ROOT).startsWith("others");
        l.purposeOtherValue = others ? r.p("purposeOtherValue") : null;
        String timeline = r.p("timeline");
        String timelineName = State.optionName(r.st.timelines, "optionValue", timeline);
        l.timeline = timelineName != null ? timelineName : timeline;
        l.budget = r.p("budget");
        r.st.setStatus(l, status);
        r.st.setLabel(l, label);
        return null;
    }

    /** The caller's own lead with that id, or null. */
    static State.Lead own(CrmServer.Req r, String id) {
        if (id == null) return null;
        State.Lead l = r.st.lead(Long.parseLong(id.trim()));
        return l != null && mine(r, l) ? l : null;
    }

    private static boolean mine(CrmServer.Req r, State.Lead l) {
        return l.ownerId != null && l.ownerId == r.user.id;
    }

    private static boolean has(String field, String keyword) {
        return field != null && field.toLowerCase(Locale.ROOT).contains(keyword);
    }

    private static String lastAction(State.Lead l) {
        return l.actionLogTime != null ? l.actionLogTime : l.updatedTime != null ? l.updatedTime : l.createdDate;
    }

    /** Created-date window: thisDay, thisWeek (from Monday), thisMonth, thisYear; anything else is all. */
    static boolean inWindow(State.Lead l, String filterBy) {
        LocalDate today = LocalDate.now();
        LocalDate from;
        if ("thisDay".equals(filterBy)) from = today;
        else if ("thisWeek".equals(filterBy)) from = today.with(DayOfWeek.MONDAY);
        else if ("thisMonth".equals(filterBy)) from = today.withDayOfMonth(1);
        else if ("thisYear".equals(filterBy)) from = today.withDayOfYear(1);
        else return true;
        return !State.localDay(l.createdDate).isBefore(from);
    }

    /** The lead as sent: nextAction is the earliest open dated log from today on. */
    static State.Lead view(State st, State.Lead l) {
        State.Log next = null;
        String today = LocalDate.now().toString();
        for (State.Log g : st.logs) {
            if (g.leadId != l.id || g.actionDate == null || !Integer.valueOf(1).equals(g.followUpStatus)) continue;
            if (g.actionDate.compareTo(today) < 0) continue;
            if (next == null || (g.actionDate + g.actionTime).compareTo(next.actionDate + next.actionTime) < 0) next = g;
        }
        l.nextAction = next == null ? null : LogApi.actionName(next) + " " + next.actionDate
                + (next.actionTime == null ? "" : " " + next.actionTime.substring(0, Math.min(5, next.actionTime.length())));
        return l;
    }
}
