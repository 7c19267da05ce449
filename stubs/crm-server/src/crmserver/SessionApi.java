// Stand-in for the CRM backend, used for runs and tests: OTP sign-in, logout, devices,
// availability, activity status and the app version.
package crmserver;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.UUID;

import static crmserver.CrmServer.fail;
import static crmserver.CrmServer.ok;

final class SessionApi {

    static final long OTP_LIFETIME_MS = 5 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(CrmServer s) {
        s.open("POST", "request-otp", r -> requestOtp(s, r));
        s.open("POST", "login-phone", r -> requestOtp(s, r));
        s.open("POST", "verify-otp", SessionApi::verifyOtp);
        s.on("GET", "logout", r -> {
            r.st.tokens.remove(r.token);
            return ok("Logged out", null);
        });
        s.on("POST", "user-devices/add", r -> {
            r.st.devices.computeIfAbsent(r.user.id, k -> new HashMap<>())
                    .put(r.p("deviceId") == null ? "" : r.p("deviceId"), r.p("appVersion"));
            return ok("Device saved", null);
        });
        s.on("GET", "agents/status", r -> {
            JsonObject d = new JsonObject();
            d.addProperty("availableStatus", r.user.availabilityStatus);
            return ok("OK", d);
        });
        s.on("GET", "agents/status/{}", r -> {
            int status = Integer.parseInt(r.arg(0));
            if (status != 0 && status != 1) return fail("Unknown status " + status);
            r.user.availabilityStatus = status;
            return ok(status == 1 ? "You are now available" : "You are now unavailable", null);
        });
        s.on("POST", "activity-status", r -> {
            JsonObject a = new JsonObject();
            a.addProperty("agentId", r.user.id);
            a.addProperty("status", r.i("status"));
            a.addProperty("startTime", r.p("startTime"));
            a.addProperty("endTime", r.p("endTime"));
            a.addProperty("receivedTime", State.utcNow());
            r.st.activity.add(a);
            return ok("Activity status saved", null);
        });
        s.on("GET", "getVersion", r -> ok("OK", r.st.version));
    }

    private static State.Agent byPhone(State st, String phone) {
        if (phone == null) return null;
        for (State.Agent a : st.agents) if (phone.trim().equals(a.telephone)) return a;
        return null;
    }

    private static JsonObject requestOtp(CrmServer s, CrmServer.Req r) {
        String phone = r.p("phoneNumber");
        if (byPhone(r.st, phone) == null) return fail("Phone number is not registered");
        phone = phone.trim();
        String code = String.format("%04d", RANDOM.nextInt(10000));
        r.st.otps.put(phone, code);
        r.st.otpExpiry.put(phone, System.currentTimeMillis() + OTP_LIFETIME_MS);
        s.log("OTP for " + phone + ": " + code);
        return ok("OTP code has been sent to " + phone, null);
    }

    private static JsonObject verifyOtp(CrmServer.Req r) {
        State.Agent a = byPhone(r.st, r.p("phoneNumber"));
        if (a == null) return fail("Phone number is not registered");
        String phone = a.telephone;
        String code = r.st.otps.get(phone);
        if (code == null || r.st.otpExpiry.get(phone) < System.currentTimeMillis()) {
            return fail("OTP code has expired, please request a new one");
        }
        if (!code.equals(r.p("codeOTP"))) return fail("Wrong OTP code");
        r.st.otps.remove(phone);
        String token = UUID.randomUUID().toString();
        r.st.tokens.put(token, a.id);
        JsonObject d = new JsonObject();
        d.add("userProfile", State.OUT.toJsonTree(a));
        d.addProperty("token", token);
        d.addProperty("refreshToken", UUID.randomUUID().toString());
        return ok("Login succeed", d);
    }
}
