/*
 * Part of the stand-in for the OneHealth backend (see BackendServer): accounts, members and their profile,
 * device sessions (Bearer tokens that expire; at most 2 signed-in devices per account), device pairing codes,
 * the social sign-in provider (the stand-in plays Google: its own page leads back to the app's
 * onehealth://account-linked link with a one-time code), password changes, and the recovery email, whose
 * codes go to an in-memory outbox (printed, and readable with lastCodeSentTo) since no mail can be sent here.
 * Other areas use session(call) and member(call) to authenticate their endpoints.
 */
package com.example.onehealth.backend;

import com.example.onehealth.backend.BackendServer.ApiError;
import com.example.onehealth.backend.BackendServer.Call;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountService {
    public static final int DEVICE_LIMIT = 2;
    public static final long SESSION_MS = 30L * 24 * 60 * 60 * 1000;
    private static final long CODE_MS = 10L * 60 * 1000;
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    public static final class Member {
        public final String id;
        public final String registrationNumber;
        public String username;
        public String name;
        public String phone;
        public int version = 1;
        public JSONObject profile;
        String salt;
        String passwordHash;
        String recoveryEmail = "";
        boolean recoveryVerified;
        /** provider -> linked identity */
        final Map<String, Identity> identities = new LinkedHashMap<>();

        Member(String id, String registrationNumber) {
            this.id = id;
            this.registrationNumber = registrationNumber;
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                .put("id", id)
                .put("registrationNumber", registrationNumber)
                .put("version", version)
                .put("username", username)
                .put("name", name)
                .put("phone", phone)
                .put("profile", new JSONObject(profile.toString()));
        }
    }

    /** One signed-in or paired device; memberId is null for a device paired without an account. */
    public static final class Session {
        public final String deviceId;
        public String token;
        public String memberId;
        String deviceKey;
        String deviceName;
        long created;
        long expires;

        Session(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    private record Pending(String memberId, String email, String code, long expires) {}

    private record Grant(String email, String linkTo, long expires) {}

    private record Identity(String email, long linked) {}

    private record Mail(String to, String code) {}

    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Long> pairCodes = new HashMap<>();
    /** state -> member to link to ("" for a sign-in) */
    private final Map<String, String> oauthStates = new HashMap<>();
    /** one-time code -> the provider's answer */
    private final Map<String, Grant> oauthCodes = new HashMap<>();
    private final Map<String, Pending> recoveries = new HashMap<>();
    private final List<Mail> outbox = new ArrayList<>();
    private final BackendServer server;

    AccountService(BackendServer server) {
        this.server = server;
        server.route("POST", "/api/account/register", this::register)
            .route("POST", "/api/account/login", this::login)
            .route("POST", "/api/account/refresh", this::refresh)
            .route("GET", "/api/account/providers", call -> providers())
            .route("POST", "/api/account/devices", call -> devices(credentials(call)))
            .route("POST", "/api/account/devices/revoke", this::revoke)
            .route("POST", "/api/account/oauth/start", call -> oauthStart(call, ""))
            .route("GET", "/oauth/google/authorize", this::providerPage)
            .route("POST", "/api/account/oauth/complete", this::oauthComplete)
            .route("POST", "/api/account/recovery/request", this::recoveryRequest)
            .route("POST", "/api/account/recovery/complete", this::recoveryComplete)
            .route("GET", "/api/device/profile", call -> member(call).toJson())
            .route("POST", "/api/device/profile", this::saveProfile)
            .route("POST", "/api/device/pair", this::pair)
            .route("POST", "/api/device/account/logout", this::logout)
            .route("POST", "/api/device/account/change-password", this::changePassword)
            .route("POST", "/api/device/account/reset-password", this::resetPassword)
            .route("POST", "/api/device/account/verify-password", this::verifyPassword)
            .route("GET", "/api/device/account/linked-identities", call -> identities(member(call)))
            .route("POST", "/api/device/account/unlink-identity", this::unlink)
            .route("POST", "/api/device/account/oauth/start", call -> oauthStart(call, member(call).id))
            .route("GET", "/api/device/account/recovery-email", this::recoveryEmail)
            .route("POST", "/api/device/account/recovery-email/request", this::recoveryEmailRequest)
            .route("POST", "/api/device/account/recovery-email/verify", this::recoveryEmailVerify);
    }

    // ---- for other areas and for tests

    /** The live session of the call's Bearer token, or 401. */
    public Session session(Call call) {
        Session session = call.bearer.isEmpty() ? null : sessionByToken(call.bearer);
        if (session == null) throw new ApiError(401, "Sign in to OneHealth first.");
        if (session.expires <= System.currentTimeMillis()) {
            sessions.remove(session.deviceId);
            throw new ApiError(401, "Your session expired. Sign in again.");
        }
        return session;
    }

    /** The member signed in on the call's session; 401 without a session, 403 on a device paired without one. */
    public Member member(Call call) {
        Session session = session(call);
        if (session.memberId == null) throw new ApiError(403, "Sign in to a OneHealth account on this device first.");
        return members.get(session.memberId);
    }

    /** Makes a one-time pairing code, as the server's operator does for a device; valid 10 minutes. */
    public String newPairCode() {
        synchronized (server) {
            String code;
            do code = BackendServer.randomDigits(6); while (pairCodes.containsKey(code));
            pairCodes.put(code, System.currentTimeMillis() + CODE_MS);
            System.out.println("[backend stand-in] device pair code " + code + " (valid 10 minutes)");
            return code;
        }
    }

    /** The last code mailed to this address, or "" (the stand-in's outbox). */
    public String lastCodeSentTo(String email) {
        synchronized (server) {
            for (int i = outbox.size() - 1; i >= 0; i--) {
                if (outbox.get(i).to().equalsIgnoreCase(email.trim())) return outbox.get(i).code();
            }
            return "";
        }
    }

    // ---- sign-in and sessions

    private JSONObject register(Call call) throws JSONException {
        String username = call.body.optString("username").trim();
        String password = call.body.optString("password");
        if (username.length() < 3) throw new ApiError(400, "Username must be at least 3 characters.");
        if (password.length() < 6) throw new ApiError(400, "Password must be at least 6 characters.");
        if (byUsername(username) != null) throw new ApiError(409, "That username is already taken.");
        Member member = newMember(username, call.body.optString("name").trim(), call.body.optString("phone").trim());
        setPassword(member, password);
        return signIn(call, member);
    }

    private JSONObject login(Call call) throws JSONException {
        return signIn(call, credentials(call));
    }

    /**
     * Checks username and password from the body; 403 if they don't match an account (not 401: the JVM's
     * HttpURLConnection drops the body of a 401 answer to a streamed POST, so the app could not show the text).
     */
    private Member credentials(Call call) {
        Member member = byUsername(call.body.optString("username").trim());
        if (member == null || !passwordMatches(member, call.body.optString("password"))) {
            throw new ApiError(403, "Wrong username or password.");
        }
        return member;
    }

    /**
     * Opens a session for this device: the same device (by its deviceKey, or by the session its Bearer token
     * holds) keeps its place; a new device is refused when the account is already on DEVICE_LIMIT devices.
     */
    private JSONObject signIn(Call call, Member member) throws JSONException {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> s.expires <= now);
        String deviceKey = call.body.optString("deviceKey").trim();
        Session current = call.bearer.isEmpty() ? null : sessionByToken(call.bearer);
        Session device = null;
        for (Session s : sessions.values()) {
            if (!deviceKey.isEmpty() && member.id.equals(s.memberId) && deviceKey.equals(s.deviceKey)) device = s;
        }
        if (device == null && current != null && (current.memberId == null || current.memberId.equals(member.id))) {
            device = current;
        }
        if (device == null) {
            long signedIn = sessions.values().stream().filter(s -> member.id.equals(s.memberId)).count();
            if (signedIn >= DEVICE_LIMIT) {
                throw new ApiError(403, "This account is already signed in on " + DEVICE_LIMIT
                    + " devices. Remove a device you no longer use, then sign in again.");
            }
            device = new Session("dev_" + BackendServer.randomHex(8));
            sessions.put(device.deviceId, device);
        }
        // This phone leaves the account it was signed in to.
        if (current != null && current != device) sessions.remove(current.deviceId);
        device.memberId = member.id;
        device.token = BackendServer.randomHex(32);
        if (!deviceKey.isEmpty()) device.deviceKey = deviceKey;
        device.deviceName = call.body.optString("deviceName").trim().isEmpty()
            ? "Android device" : call.body.optString("deviceName").trim();
        device.created = now;
        device.expires = now + SESSION_MS;
        return new JSONObject()
            .put("token", device.token)
            .put("deviceId", device.deviceId)
            .put("expires", device.expires)
            .put("member", member.toJson());
    }

    private JSONObject refresh(Call call) throws JSONException {
        Session session = session(call);
        session.expires = System.currentTimeMillis() + SESSION_MS;
        return new JSONObject().put("expires", session.expires);
    }

    private JSONObject logout(Call call) throws JSONException {
        Session session = session(call);
        sessions.remove(session.deviceId);
        return new JSONObject().put("signedOut", session.deviceId);
    }

    private JSONObject devices(Member member) throws JSONException {
        long now = System.currentTimeMillis();
        JSONArray items = new JSONArray();
        for (Session s : sessions.values()) {
            if (!member.id.equals(s.memberId) || s.expires <= now) continue;
            items.put(new JSONObject()
                .put("id", s.deviceId)
                .put("label", member.username + " / " + s.deviceName)
                .put("created", s.created)
                .put("expires", s.expires));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject revoke(Call call) throws JSONException {
        Member member = credentials(call);
        Session device = sessions.get(call.body.optString("deviceId"));
        if (device == null || !member.id.equals(device.memberId)) {
            throw new ApiError(404, "That device is not signed in to this account.");
        }
        sessions.remove(device.deviceId);
        return devices(member).put("revoked", device.deviceId);
    }

    private JSONObject pair(Call call) throws JSONException {
        String code = call.body.optString("code").trim();
        Long expires = pairCodes.remove(code);
        if (expires == null || expires <= System.currentTimeMillis()) {
            throw new ApiError(400, "That pairing code is wrong or expired. Make a new code on the server.");
        }
        Session device = new Session("dev_" + BackendServer.randomHex(8));
        device.token = BackendServer.randomHex(32);
        device.deviceName = "Paired device";
        device.created = System.currentTimeMillis();
        device.expires = device.created + SESSION_MS;
        sessions.put(device.deviceId, device);
        return new JSONObject().put("token", device.token).put("deviceId", device.deviceId).put("expires", device.expires);
    }

    // ---- profile

    private JSONObject saveProfile(Call call) throws JSONException {
        Member member = member(call);
        if (call.body.optInt("version", member.version) != member.version) {
            throw new ApiError(409, "Your profile was changed on another device. Refresh and try again.");
        }
        for (String part : new String[] {"identity", "requester", "donor"}) {
            JSONObject value = call.body.optJSONObject(part);
            if (value != null) member.profile.put(part, value);
        }
        JSONObject identity = member.profile.getJSONObject("identity");
        if (!identity.optString("name").isBlank()) member.name = identity.optString("name").trim();
        if (!identity.optString("phone").isBlank()) member.phone = identity.optString("phone").trim();
        member.version++;
        return member.toJson();
    }

    // ---- passwords

    private JSONObject changePassword(Call call) throws JSONException {
        Member member = member(call);
        if (!passwordMatches(member, call.body.optString("currentPassword"))) {
            throw new ApiError(403, "Current password is incorrect.");
        }
        setPassword(member, newPassword(call, 6));
        return new JSONObject().put("changed", true);
    }

    private JSONObject resetPassword(Call call) throws JSONException {
        Member member = member(call);
        boolean sameUser = member.username.equalsIgnoreCase(call.body.optString("username").trim());
        if (!sameUser || !phoneDigits(member.phone).equals(phoneDigits(call.body.optString("phone")))) {
            throw new ApiError(403, "Username and phone number do not match this account.");
        }
        setPassword(member, newPassword(call, 6));
        return new JSONObject().put("changed", true);
    }

    private JSONObject verifyPassword(Call call) throws JSONException {
        if (!passwordMatches(member(call), call.body.optString("password"))) {
            throw new ApiError(403, "Password is incorrect.");
        }
        return new JSONObject().put("verified", true);
    }

    // ---- social sign-in; the stand-in also plays the provider's sign-in page

    private JSONObject providers() throws JSONException {
        return new JSONObject().put("providers", new JSONObject().put("google", true));
    }

    private JSONObject oauthStart(Call call, String linkTo) throws JSONException {
        if (!"google".equals(call.body.optString("provider"))) throw new ApiError(400, "Unsupported sign-in provider.");
        String state = BackendServer.randomHex(16);
        oauthStates.put(state, linkTo);
        return new JSONObject().put("url", call.base + "/oauth/google/authorize?state=" + state);
    }

    /** The provider's page: asks which Google account (email), then leads to the app with a one-time code. */
    private JSONObject providerPage(Call call) throws JSONException {
        String state = call.query("state");
        String email = call.query("email").trim();
        if (!oauthStates.containsKey(state)) throw new ApiError(400, "This sign-in page has expired. Start again in the app.");
        if (!email.matches(EMAIL)) {
            call.html = "<!doctype html><title>Sign in with Google</title><form method=get>"
                + "<input type=hidden name=state value=" + state + ">"
                + "<label>Google account email <input name=email type=email></label> <button>Continue</button></form>";
            return new JSONObject();
        }
        // Any address that matches EMAIL gets a code here with no password or consent step, unlike
        // Google's real sign-in, which first authenticates the account holder.
        String code = BackendServer.randomHex(24);
        oauthCodes.put(code, new Grant(email.toLowerCase(Locale.ROOT), oauthStates.remove(state), System.currentTimeMillis() + CODE_MS));
        String link = "onehealth://account-linked?provider=google&ok=1&code=" + code;
        call.status = 302;
        call.headers.put("Location", link);
        return new JSONObject().put("location", link);
    }

    private JSONObject oauthComplete(Call call) throws JSONException {
        Grant grant = oauthCodes.remove(call.body.optString("code"));
        if (grant == null || grant.expires() <= System.currentTimeMillis()) {
            throw new ApiError(400, "This sign-in link has expired or was used. Start again.");
        }
        String email = grant.email();
        Member linked = null;
        for (Member m : members.values()) {
            Identity identity = m.identities.get("google");
            if (identity != null && identity.email().equals(email)) linked = m;
        }
        Member member;
        if (!grant.linkTo().isEmpty()) {
            member = members.get(grant.linkTo());
            if (linked != null && linked != member) {
                throw new ApiError(409, "This Google account is linked to another OneHealth account.");
            }
        } else if (linked != null) {
            member = linked;
        } else {
            if (byUsername(email) != null) {
                throw new ApiError(409, "An account named " + email + " exists. Sign in and link Google from Profile.");
            }
            member = newMember(email, email.substring(0, email.indexOf('@')), "");
        }
        if (linked == null) {
            member.identities.put("google", new Identity(email, System.currentTimeMillis()));
        }
        return signIn(call, member);
    }

    private JSONObject identities(Member member) throws JSONException {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, Identity> entry : member.identities.entrySet()) {
            items.put(new JSONObject()
                .put("provider", entry.getKey())
                .put("email", entry.getValue().email())
                .put("linked", entry.getValue().linked()));
        }
        return providers().put("items", items);
    }

    private JSONObject unlink(Call call) throws JSONException {
        Member member = member(call);
        if (member.identities.remove(call.body.optString("provider")) == null) {
            throw new ApiError(404, "No " + call.body.optString("provider") + " sign-in is linked to this account.");
        }
        return identities(member);
    }

    // ---- recovery email

    private JSONObject recoveryEmail(Call call) throws JSONException {
        Member member = member(call);
        return new JSONObject()
            .put("email", member.recoveryEmail)
            .put("verified", member.recoveryVerified)
            // Codes are delivered to the stand-in's outbox.
            .put("configured", true);
    }

    private JSONObject recoveryEmailRequest(Call call) throws JSONException {
        return sendCode(member(call), call.body.optString("email").trim());
    }

    private JSONObject recoveryEmailVerify(Call call) throws JSONException {
        Member member = member(call);
        Pending pending = takeCode(call, member.id);
        member.recoveryEmail = pending.email;
        member.recoveryVerified = true;
        return new JSONObject().put("email", pending.email).put("verified", true);
    }

    private JSONObject recoveryRequest(Call call) throws JSONException {
        Member member = byUsername(call.body.optString("username").trim());
        String email = call.body.optString("email").trim();
        if (member == null || !member.recoveryVerified || !member.recoveryEmail.equalsIgnoreCase(email)) {
            throw new ApiError(404, "No account has that verified recovery email and username.");
        }
        return sendCode(member, email);
    }

    private JSONObject recoveryComplete(Call call) throws JSONException {
        String password = newPassword(call, 8);
        Member member = members.get(takeCode(call, null).memberId);
        setPassword(member, password);
        // A reset signs the account out everywhere.
        sessions.values().removeIf(s -> member.id.equals(s.memberId));
        return new JSONObject().put("changed", true);
    }

    private JSONObject sendCode(Member member, String email) throws JSONException {
        if (!email.matches(EMAIL)) throw new ApiError(400, "Enter a valid email address.");
        String reference = BackendServer.randomHex(12);
        String code = BackendServer.randomDigits(6);
        long expires = System.currentTimeMillis() + CODE_MS;
        recoveries.put(reference, new Pending(member.id, email, code, expires));
        outbox.add(new Mail(email, code));
        System.out.println("[backend stand-in] mail to " + email + ": OneHealth code " + code);
        return new JSONObject().put("reference", reference).put("expires", expires);
    }

    /** Uses up the reference when its code matches; memberId null accepts any member (reset while signed out). */
    private Pending takeCode(Call call, String memberId) {
        Pending pending = recoveries.get(call.body.optString("reference"));
        if (pending == null || pending.expires <= System.currentTimeMillis()
            || (memberId != null && !memberId.equals(pending.memberId))) {
            throw new ApiError(400, "This code has expired. Send a new code.");
        }
        if (!pending.code.equals(call.body.optString("code").trim())) throw new ApiError(400, "Wrong code.");
        recoveries.remove(call.body.optString("reference"));
        return pending;
    }

    // ---- helpers

    private Member newMember(String username, String name, String phone) throws JSONException {
        Member member = new Member("mem_" + BackendServer.randomHex(8), String.format("OH-%06d", members.size() + 1));
        member.username = username;
        member.name = name;
        member.phone = phone;
        member.profile = new JSONObject()
            .put("identity", new JSONObject()
                .put("name", name).put("phone", phone).put("dob", 0L).put("blood", "").put("gender", "")
                .put("fatherName", "").put("identityNumber", "").put("address", ""))
            .put("requester", new JSONObject())
            .put("donor", new JSONObject());
        members.put(member.id, member);
        return member;
    }

    private Member byUsername(String username) {
        for (Member m : members.values()) if (m.username.equalsIgnoreCase(username)) return m;
        return null;
    }

    private Session sessionByToken(String token) {
        for (Session s : sessions.values()) if (token.equals(s.token)) return s;
        return null;
    }

    private static String newPassword(Call call, int minimum) {
        String password = call.body.optString("newPassword");
        if (password.length() < minimum) throw new ApiError(400, "New password must be at least " + minimum + " characters.");
        return password;
    }

    private static void setPassword(Member member, String password) {
        member.salt = BackendServer.randomHex(16);
        member.passwordHash = hash(member.salt, password);
    }

    private static boolean passwordMatches(Member member, String password) {
        // An account made through Google sign-in has no password until one is set.
        return member.passwordHash != null && MessageDigest.isEqual(
            member.passwordHash.getBytes(StandardCharsets.UTF_8),
            hash(member.salt, password).getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String salt, String password) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10_000, 256);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            StringBuilder out = new StringBuilder();
            for (byte b : raw) out.append(String.format("%02x", b & 0xff));
            return out.toString();
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** Compares Myanmar numbers in either form: +959... and 09... are the same phone. */
    private static String phoneDigits(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return digits.startsWith("959") ? "0" + digits.substring(2) : digits;
    }
}
