// Stand-in for the CRM backend, used for runs and tests: the server's in-memory state, its
// records and the seeding from seed.json.
package crmserver;

import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ExclusionStrategy;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the server knows. Records are plain classes whose field names are the JSON keys the
 * app reads; fields marked {@link Internal} are read from the seed but never sent.
 */
final class State {

    /** Marks a field the server keeps for itself (owner, ids, seed offsets). */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Internal {
    }

    static final Gson OUT = new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(Internal.class) != null;
        }

        public boolean shouldSkipClass(Class<?> c) {
            return false;
        }
    }).create();

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static class Agent {
        long id;
        String fullName, email, telephone;
        int availabilityStatus;
        boolean isManager;
        @Internal Long managerId;
    }

    static class Ref {
        Integer statusId;
        String statusLabel;

        Ref(Integer statusId, String statusLabel) {
            this.statusId = statusId;
            this.statusLabel = statusLabel;
        }
    }

    static class Tag {
        Integer id;
        String name, color;
    }

    static class Lead {
        long id;
        String name = "", address = "", priceTag = "", timestamp = "";
        String createdDate, createdTime, updatedTime, actionLogTime, nextAction;
        String telephone, email, listingDetail, purpose, purposeOtherValue, timeline, budget, notes;
        String leadSource, followUpDate, followUpTime, viewingDate, viewingTime, siteVisitTime;
        String openActionTime, closeActionTime, projectId, projectName, statusId;
        Ref status, leadStatus;
        Tag leadStatusAgent;
        @Internal Long ownerId;
        @Internal Integer sourceId, labelId, createdDaysAgo;
    }

    static class Attachment {
        long id;
        String imageUrl;
    }

    static class Log {
        long id, leadId;
        Integer actionId, followUpStatus, isDone, leadStatusAgent;
        String actionString, notes, actionDate, actionTime, createdTime, actionLogId;
        String openActionTime, closeActionTime;
        JsonArray logData = new JsonArray();
        List<Attachment> attachments = new ArrayList<>();
        @Internal Integer dayOffset, createdDaysAgo;
    }

    static class Notification {
        int id, userId;
        String header, message, deepLink, createdTime, deliveredTime, readTime;
        @Internal Long leadId;
        @Internal int minutesAgo;
        @Internal boolean read;
    }

    static class Membership {
        String userGroupId;
        long agentId;
        int groupId, projectId, probability;
    }

    static class Offer {
        long leadId, agentId;
        Long expiresAt; // epoch millis; null until the offer first reaches the agent
        String state = "pending"; // pending, accepted, declined
    }

    static class Decline {
        int id;
        long leadId, agentId;
        String reason, otherReason, time;
    }

    // Seeded lists, kept as the JSON the app reads.
    JsonArray countries, sources, budgets, purposes, timelines, statuses, labels, projects, groups;
    JsonArray declineReasons, statusReasons;
    JsonObject version;
    String deepLinkScheme = "crm";
    // Seeded records.
    List<Agent> agents = new ArrayList<>();
    List<Membership> memberships = new ArrayList<>();
    List<Lead> leads = new ArrayList<>();
    List<Log> logs = new ArrayList<>();
    List<Notification> notifications = new ArrayList<>();
    List<Offer> offers = new ArrayList<>();
    // Runtime records.
    List<Decline> declines = new ArrayList<>();
    List<JsonObject> closings = new ArrayList<>();
    List<JsonObject> activity = new ArrayList<>();
    Map<String, String> otps = new HashMap<>();       // phone -> code
    Map<String, Long> otpExpiry = new HashMap<>();   // phone -> epoch millis
    Map<String, Long> tokens = new HashMap<>();      // token -> agent id
    Map<Long, Map<String, String>> devices = new HashMap<>(); // agent -> deviceId -> appVersion
    Map<Long, byte[]> files = new HashMap<>();
    long nextId = 1000;

    static State load(Path seed) throws IOException {
        State s = new Gson().fromJson(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8), State.class);
        s.prepare();
        return s;
    }

    /** Turns the seed's day offsets into dates around today and derives what the app reads. */
    private void prepare() {
        Instant now = Instant.now();
        for (Lead l : leads) {
            Instant created = now.minus(l.createdDaysAgo == null ? 0 : l.createdDaysAgo, ChronoUnit.DAYS)
                    .minus(l.id % 7, ChronoUnit.HOURS);
            l.createdDate = stamp(created);
            l.createdTime = l.createdDate;
            l.updatedTime = l.createdDate;
            l.timestamp = String.valueOf(created.toEpochMilli());
            setStatus(l, l.status == null || l.status.statusId == null ? 0 : l.status.statusId);
            setLabel(l, l.labelId);
            l.leadSource = optionName(sources, "optionId", l.sourceId);
            l.projectName = optionName(projects, "id", l.projectId == null ? null : Integer.valueOf(l.projectId));
        }
        for (Log g : logs) {
            g.createdTime = stamp(now.minus(g.createdDaysAgo == null ? 0 : g.createdDaysAgo, ChronoUnit.DAYS)
                    .minus(g.id % 5, ChronoUnit.HOURS));
            if (g.dayOffset != null) {
                g.actionDate = LocalDate.now().plusDays(g.dayOffset).toString();
                if (g.followUpStatus == null) g.followUpStatus = 1;
            }
            g.isDone = Integer.valueOf(2).equals(g.followUpStatus) ? 1 : 0;
            g.actionLogId = String.valueOf(g.id);
            for (JsonElement e : g.logData) {
                if (!e.getAsJsonObject().has("logTime")) e.getAsJsonObject().addProperty("logTime", g.createdTime);
            }
        }
        logs.sort(Comparator.comparing((Log g) -> g.createdTime).thenComparingLong(g -> g.id));
        for (Log g : logs) {
            Lead l = lead(g.leadId);
            if (l != null) LogApi.touchLead(this, l, g, g.createdTime);
        }
        for (Notification n : notifications) {
            n.createdTime = stamp(now.minus(n.minutesAgo, ChronoUnit.MINUTES));
            n.deliveredTime = n.createdTime;
            n.readTime = n.read ? n.createdTime : null;
            if (n.leadId != null) n.deepLink = deepLink(n.leadId);
        }
    }

    String deepLink(long leadId) {
        return deepLinkScheme + "://leads?leads_id=" + leadId;
    }

    long newId() {
        return ++nextId;
    }

    static String stamp(Instant t) {
        return STAMP.format(t.atOffset(ZoneOffset.UTC));
    }

    static String utcNow() {
        return stamp(Instant.now());
    }

    /** The local calendar day of a UTC stamp. */
    static LocalDate localDay(String utcStamp) {
        return LocalDateTime.parse(utcStamp, STAMP).atOffset(ZoneOffset.UTC)
                .atZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
    }

    Agent agent(long id) {
        for (Agent a : agents) if (a.id == id) return a;
        return null;
    }

    Lead lead(long id) {
        for (Lead l : leads) if (l.id == id) return l;
        return null;
    }

    Log log(long id) {
        for (Log g : logs) if (g.id == id) return g;
        return null;
    }

    static JsonObject find(JsonArray list, String key, Object value) {
        if (value == null) return null;
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equals(value.toString())) return o;
        }
        return null;
    }

    static String optionName(JsonArray list, String key, Object value) {
        JsonObject o = find(list, key, value);
        if (o == null) return null;
        return o.has("optionName") ? o.get("optionName").getAsString() : o.get("name").getAsString();
    }

    void setStatus(Lead l, int statusId) {
        l.status = new Ref(statusId, optionName(statuses, "optionValue", statusId));
        l.statusId = String.valueOf(statusId);
    }

    /** Sets the lead's label from the label list; null or an unknown id clears it. */
    void setLabel(Lead l, Integer labelId) {
        JsonObject o = find(labels, "optionValue", labelId);
        l.labelId = o == null ? null : labelId;
        if (o == null) {
            l.leadStatusAgent = null;
            return;
        }
        Tag t = new Tag();
        t.id = labelId;
        t.name = o.get("optionName").getAsString();
        t.color = o.get("optionColor").getAsString();
        l.leadStatusAgent = t;
    }

    /** Whether the user may read the lead: its owner, the owner's manager, or an agent it is offered to. */
    boolean canSee(Agent user, Lead l) {
        if (l.ownerId != null && l.ownerId == user.id) return true;
        Agent owner = l.ownerId == null ? null : agent(l.ownerId);
        if (owner != null && owner.managerId != null && owner.managerId == user.id) return true;
        for (Offer o : offers) {
            if (o.leadId == l.id && o.agentId == user.id && !"declined".equals(o.state)) return true;
        }
        return false;
    }
}
