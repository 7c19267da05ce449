// Stand-in for the CRM backend, used for runs and tests: action logs, their attachments, the
// follow-up buckets and the follow-up / viewing schedules.
package crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import static crmserver.CrmServer.fail;
import static crmserver.CrmServer.ok;

final class LogApi {

    static final int FOLLOW_UP_OPEN = 1, FOLLOW_UP_DONE = 2, FOLLOW_UP_UPDATED = 3;

    static void register(CrmServer s) {
        s.on("POST", "leads/logs/update-notes", LogApi::create);
        s.on("GET", "leads/{}/logs", r -> {
            State.Lead l = r.st.lead(Long.parseLong(r.arg(0)));
            if (l == null || !r.st.canSee(r.user, l)) return fail("Lead not found");
            List<State.Log> rows = new ArrayList<>();
            for (State.Log g : r.st.logs) if (g.leadId == l.id) rows.add(g);
            rows.sort(Comparator.comparing((State.Log g) -> g.createdTime).thenComparingLong(g -> g.id).reversed());
            int limit = r.i("pageLimit", Math.max(rows.size(), 1));
            return CrmServer.page(CrmServer.slice(rows, r.i("page", 0) * limit, limit), rows.size());
        });
        s.on("GET", "leads/logs/{}", r -> {
            State.Log g = r.st.log(Long.parseLong(r.arg(0)));
            State.Lead l = g == null ? null : r.st.lead(g.leadId);
            if (l == null || !r.st.canSee(r.user, l)) return fail("Log not found");
            return ok("OK", g);
        });
        s.on("POST", "leads/logs/save-new", LogApi::saveNew);
        s.on("PUT", "leads/action-log/{}/mark-is-done", r -> {
            State.Log g = own(r, r.arg(0));
            if (g == null) return fail("Log not found");
            if (!Integer.valueOf(1).equals(g.isDone) && g.actionDate != null) {
                State.Log done = new State.Log();
                done.leadId = g.leadId;
                done.actionId = 11;
                done.actionString = actionName(g) + " " + g.actionDate + " done";
                done.notes = "";
                add(r.st, r.st.lead(g.leadId), done);
            }
            setFollowUp(g, FOLLOW_UP_DONE);
            return ok("Log has been marked as done", null);
        });
        s.on("POST", "leads/action-log/{}", r -> {
            State.Log g = own(r, r.arg(0));
            if (g == null) return fail("Log not found");
            Integer status = r.i("followUpStatus");
            if (status == null || status < FOLLOW_UP_OPEN || status > FOLLOW_UP_UPDATED) return fail("Unknown follow-up status");
            setFollowUp(g, status);
            return ok("Follow-up status has been updated", null);
        });
        s.on("POST", "leads/action-log", r -> {
            State.Lead l = LeadApi.own(r, r.p("leadId"));
            if (l == null) return fail("Lead not found");
            State.Log g = new State.Log();
            g.leadId = l.id;
            g.actionId = r.i("action");
            if (g.actionId == null) return fail("Action is required");
            g.actionString = actionName(g);
            g.notes = r.p("notes");
            String reminder = r.p("reminder");
            if (reminder != null && !reminder.trim().isEmpty()) {
                String[] parts = reminder.trim().split(" ");
                g.actionDate = date(parts[0]);
                g.actionTime = parts.length > 1 ? time(parts[1]) : null;
                if (g.actionDate == null) return fail("Invalid reminder");
            }
            add(r.st, l, g);
            return ok("Log has been saved", String.valueOf(g.id));
        });
        s.on("GET", "leads/followup/{}", LogApi::followUps);
        s.on("POST", "leads/followup/date", r -> schedule(r, 6, r.p("followUpDate"), r.p("followUpTime"), "Follow up"));
        s.on("POST", "leads/viewing/date", r -> schedule(r, 5, r.p("viewingDate"), r.p("viewingTime"), "Viewing"));
    }

    /** Creates a log from the app's JSON ActionLog. */
    private static JsonObject create(CrmServer.Req r) {
        JsonObject in = new JsonParser().parse(r.body).getAsJsonObject();
        State.Lead l = LeadApi.own(r, str(in, "leadId"));
        if (l == null) return fail("Lead not found");
        State.Log g = new State.Log();
        g.leadId = l.id;
        g.actionId = in.has("actionId") ? in.get("actionId").getAsInt() : null;
        if (g.actionId == null) return fail("Action is required");
        g.actionString = str(in, "actionString");
        g.notes = str(in, "notes");
        if (str(in, "actionDate") != null) {
            g.actionDate = date(str(in, "actionDate"));
            g.actionTime = time(str(in, "actionTime"));
            if (g.actionDate == null) return fail("Invalid reminder date");
        }
        g.openActionTime = str(in, "openActionTime");
        g.closeActionTime = str(in, "closeActionTime");
        g.leadStatusAgent = in.has("leadStatusAgent") ? in.get("leadStatusAgent").getAsInt() : null;
        if (in.has("logData") && in.get("logData").isJsonArray()) g.logData = in.getAsJsonArray("logData");
        if (in.has("attachment") && in.get("attachment").isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray("attachment")) {
                String b64 = e.getAsString();
                byte[] bytes;
                try {
                    bytes = Base64.getMimeDecoder().decode(b64.substring(b64.indexOf(',') + 1));
                } catch (IllegalArgumentException bad) {
                    return fail("An attachment is not a valid image");
                }
                State.Attachment a = new State.Attachment();
                a.id = r.st.newId();
                a.imageUrl = "http://127.0.0.1:" + r.port + "/files/" + a.id;
                r.st.files.put(a.id, bytes);
                g.attachments.add(a);
            }
        }
        add(r.st, l, g);
        return ok("Log has been saved", String.valueOf(g.id));
    }

    /** Edits a log from the details screen: notes, type, date, time, status, open and close times. */
    private static JsonObject saveNew(CrmServer.Req r) {
        State.Log g = r.p("id") != null ? own(r, r.p("id")) : own(r, r.p("actionLogId"));
        if (g == null) return fail("Log not found");
        if (r.p("actionLogType") != null) g.actionId = r.i("actionLogType");
        if (r.p("actionNotes") != null) g.notes = r.p("actionNotes");
        String day = r.p("actionDate");
        if (day != null && !day.isEmpty()) {
            String d = date(day);
            if (d == null) return fail("Invalid date");
            String t = r.p("actionTime") == null ? g.actionTime : time(r.p("actionTime"));
            if (!d.equals(g.actionDate) || (t != null && !t.equals(g.actionTime))) setFollowUp(g, FOLLOW_UP_OPEN);
            g.actionDate = d;
            g.actionTime = t;
        }
        if (r.i("followUpStatus") != null) setFollowUp(g, r.i("followUpStatus"));
        String open = r.p("openActionTime"), close = r.p("closeActionTime");
        if (open != null && !open.isEmpty() && !open.equals("null")) g.openActionTime = open;
        if (close != null && !close.isEmpty() && !close.equals("null")) g.closeActionTime = close;
        touchLead(r.st, r.st.lead(g.leadId), g, State.utcNow());
        return ok("Log has been updated", String.valueOf(g.id));
    }

    private static JsonObject followUps(CrmServer.Req r) {
        String type = r.arg(0);
        LocalDate today = LocalDate.now();
        List<State.Log> rows = new ArrayList<>();
        for (State.Log g : r.st.logs) {
            State.Lead l = r.st.lead(g.leadId);
            if (g.actionDate == null || Integer.valueOf(FOLLOW_UP_UPDATED).equals(g.followUpStatus)) continue;
            if (l == null || l.ownerId == null || l.ownerId != r.user.id) continue;
            LocalDate d = LocalDate.parse(g.actionDate);
            boolean in;
            switch (type) {
                case "today": in = d.equals(today); break;
                case "tomorrow": in = d.equals(today.plusDays(1)); break;
                case "later": in = d.isAfter(today.plusDays(1)); break;
                case "overdue": in = d.isBefore(today) && !Integer.valueOf(FOLLOW_UP_DONE).equals(g.followUpStatus); break;
                case "past": in = d.isBefore(today); break;
                default: return fail("Unknown follow-up type " + type);
            }
            if (in) rows.add(g);
        }
        Comparator<State.Log> order = Comparator.comparing((State.Log g) -> g.actionDate + " " + g.actionTime)
                .thenComparingLong(g -> g.id);
        rows.sort(type.equals("past") || type.equals("overdue") ? order.reversed() : order);
        int perPage = r.i("perPage", 10);
        JsonArray data = new JsonArray();
        for (State.Log g : CrmServer.slice(rows, (r.i("page", 1) - 1) * perPage, perPage)) {
            JsonObject f = new JsonObject();
            f.addProperty("id", g.id);
            f.addProperty("actionId", g.actionId);
            f.addProperty("followUpStatus", g.followUpStatus);
            f.addProperty("actionDate", g.actionDate);
            f.addProperty("actionTime", g.actionTime);
            f.add("lead", State.OUT.toJsonTree(LeadApi.view(r.st, r.st.lead(g.leadId))));
            data.add(f);
        }
        JsonObject resp = ok("OK", data);
        resp.addProperty("count", rows.size());
        return resp;
    }

    private static JsonObject schedule(CrmServer.Req r, int actionId, String day, String at, String what) {
        State.Lead l = LeadApi.own(r, r.p("leadId"));
        if (l == null) return fail("Lead not found");
        String d = date(day), t = time(at);
        if (d == null || t == null) return fail("Please choose a valid date and time");
        State.Log g = new State.Log();
        g.leadId = l.id;
        g.actionId = actionId;
        g.actionString = what + " scheduled";
        g.notes = "";
        g.actionDate = d;
        g.actionTime = t;
        add(r.st, l, g);
        return ok(what + " has been scheduled on " + d + " " + t.substring(0, 5), null);
    }

    /** Stores a new log on the lead (now, numeric id, open follow-up when dated) and updates the lead. */
    static void add(State st, State.Lead l, State.Log g) {
        g.id = st.newId();
        g.actionLogId = String.valueOf(g.id);
        g.createdTime = State.utcNow();
        g.isDone = 0;
        if (g.actionDate != null) g.followUpStatus = FOLLOW_UP_OPEN;
        st.logs.add(g);
        touchLead(st, l, g, g.createdTime);
    }

    /** What a log changes on its lead: last action time, follow-up or viewing date, label. */
    static void touchLead(State st, State.Lead l, State.Log g, String time) {
        l.actionLogTime = time;
        if (g.openActionTime != null) l.openActionTime = g.openActionTime;
        if (g.closeActionTime != null) l.closeActionTime = g.closeActionTime;
        if (g.actionDate != null && Integer.valueOf(6).equals(g.actionId)) {
            l.followUpDate = g.actionDate;
            l.followUpTime = g.actionTime;
        }
        if (g.actionDate != null && (Integer.valueOf(5).equals(g.actionId) || Integer.valueOf(18).equals(g.actionId))) {
            l.viewingDate = g.actionDate;
            l.viewingTime = g.actionTime;
            l.siteVisitTime = g.actionDate + (g.actionTime == null ? "" : " " + g.actionTime);
        }
        if (g.leadStatusAgent != null) st.setLabel(l, g.leadStatusAgent);
    }

    static String actionName(State.Log g) {
        if (Integer.valueOf(5).equals(g.actionId)) return "Viewing";
        if (Integer.valueOf(6).equals(g.actionId)) return "Follow up";
        if (Integer.valueOf(18).equals(g.actionId)) return "Site visit";
        return g.actionString != null ? g.actionString : "Action " + g.actionId;
    }

    private static void setFollowUp(State.Log g, int status) {
        g.followUpStatus = status;
        g.isDone = status == FOLLOW_UP_DONE ? 1 : 0;
    }

    /** A log on one of the caller's own leads, or null. */
    private static State.Log own(CrmServer.Req r, String id) {
        State.Log g = r.st.log(Long.parseLong(id.trim()));
        return g != null && LeadApi.own(r, String.valueOf(g.leadId)) != null ? g : null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** yyyy-MM-dd, or null when it is no date. */
    static String date(String s) {
        try {
            return s == null ? null : LocalDate.parse(s.trim()).toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** "H:m", "H:m:s" or "HH:mm:ss" as HH:mm:ss; null when it is no time. */
    static String time(String s) {
        try {
            String[] p = s.trim().split(":");
            int sec = p.length > 2 ? Integer.parseInt(p[2]) : 0;
            return LocalTime.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), sec).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
