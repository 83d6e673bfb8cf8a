/*
 * Part of the stand-in for the OneHealth backend (see BackendServer): communications between a member and the
 * team handling one of their requests, as the app's CommunicationRepository calls them. A thread holds text and
 * shared-location messages; either side can start a voice or video call, which rings until the other side
 * accepts or declines it. GET /api/comms/threads, GET and POST /api/comms/threads/{id}/messages (after=ms),
 * POST /api/comms/threads/{id}/calls, GET /api/comms/calls/incoming, POST /api/comms/calls/{id}/respond.
 * The team side (its portal's staff) opens threads, writes and calls through the public methods, as the
 * services handling a request do. Kept in memory for one run.
 */
package com.example.onehealth.backend;

import com.example.onehealth.backend.BackendServer.ApiError;
import com.example.onehealth.backend.BackendServer.Call;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Communications {
    private final BackendServer server;
    /** thread id -> {id, member, title, service, requestId, status, created, updated} */
    private final Map<String, JSONObject> threads = new LinkedHashMap<>();
    /** thread id -> messages, oldest first */
    private final Map<String, List<JSONObject>> messages = new LinkedHashMap<>();
    /** call id -> {id, threadId, threadTitle, member, media, from, fromName, status, created} */
    private final Map<String, JSONObject> calls = new LinkedHashMap<>();
    private long lastStamp;

    Communications(BackendServer server) {
        this.server = server;
        server.route("GET", "/api/comms/threads", this::threads)
            .route("GET", "/api/comms/threads/{id}/messages", call -> messages(call))
            .route("POST", "/api/comms/threads/{id}/messages", this::send)
            .route("POST", "/api/comms/threads/{id}/calls", this::startCall)
            .route("GET", "/api/comms/calls/incoming", this::incoming)
            .route("POST", "/api/comms/calls/{id}/respond", this::respond);
    }

    // ---- the team side, for the services handling a request and for tests

    /** Opens a thread between the member and the team handling their request; returns its id. */
    public String openThread(String memberId, String title, String service, String requestId) throws JSONException {
        synchronized (server) {
            String id = "THR-" + BackendServer.randomHex(4);
            long now = stamp();
            threads.put(id, new JSONObject().put("id", id).put("member", memberId).put("title", title)
                .put("service", service).put("requestId", requestId).put("status", "OPEN")
                .put("created", now).put("updated", now));
            messages.put(id, new ArrayList<>());
            return id;
        }
    }

    /** A text message from the team into the thread. */
    public void postFromTeam(String threadId, String senderName, String text) throws JSONException {
        synchronized (server) {
            add(open(threadId), new JSONObject().put("kind", "TEXT").put("text", text), "team", senderName);
        }
    }

    /** The team calls the member; returns the call id. */
    public String callMember(String threadId, String fromName, String media) throws JSONException {
        synchronized (server) {
            return ring(open(threadId), media, "team", fromName).getString("id");
        }
    }

    /** Closes the thread: its messages stay readable, new messages and calls are refused. */
    public void archive(String threadId) throws JSONException {
        synchronized (server) {
            thread(threadId).put("status", "ARCHIVED");
        }
    }

    /** The call's status (RINGING, ACCEPTED, DECLINED), or null for an unknown call. */
    public String callStatus(String callId) {
        synchronized (server) {
            JSONObject call = calls.get(callId);
            return call == null ? null : call.optString("status");
        }
    }

    /** The texts in the thread, oldest first. */
    public List<String> texts(String threadId) {
        synchronized (server) {
            List<String> out = new ArrayList<>();
            for (JSONObject message : messages.getOrDefault(threadId, List.of())) out.add(message.optString("text"));
            return out;
        }
    }

    // ---- the member's endpoints

    private JSONObject threads(Call call) throws JSONException {
        String member = server.accounts.member(call).id;
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject thread : threads.values()) if (thread.getString("member").equals(member)) mine.add(summary(thread));
        mine.sort((a, b) -> Long.compare(b.optLong("updated"), a.optLong("updated")));
        return new JSONObject().put("items", new JSONArray(mine));
    }

    private JSONObject messages(Call call) throws JSONException {
        JSONObject thread = mine(call);
        long after;
        try {
            after = call.query("after").isEmpty() ? 0 : Long.parseLong(call.query("after"));
        } catch (NumberFormatException bad) {
            throw new ApiError(400, "after must be a time in milliseconds.");
        }
        JSONArray out = new JSONArray();
        for (JSONObject message : messages.get(thread.getString("id"))) {
            if (message.getLong("created") > after) out.put(new JSONObject(message.toString()));
        }
        return new JSONObject().put("items", out);
    }

    private JSONObject send(Call call) throws JSONException {
        JSONObject thread = writable(mine(call));
        String kind = call.body.optString("kind");
        JSONObject message = new JSONObject().put("kind", kind);
        if (kind.equals("TEXT")) {
            String text = call.body.optString("text").trim();
            if (text.isEmpty()) throw new ApiError(400, "Write a message first.");
            if (text.length() > 2000) throw new ApiError(400, "A message is at most 2000 characters.");
            message.put("text", text);
        } else if (kind.equals("LOCATION")) {
            double lat = call.body.optDouble("lat", Double.NaN);
            double lng = call.body.optDouble("lng", Double.NaN);
            if (!(lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180)) throw new ApiError(400, "A shared location needs lat and lng.");
            message.put("lat", lat).put("lng", lng).put("label", call.body.optString("label").trim());
        } else {
            throw new ApiError(400, "kind must be TEXT or LOCATION.");
        }
        return add(thread, message, "member", server.accounts.member(call).name);
    }

    private JSONObject startCall(Call call) throws JSONException {
        JSONObject thread = writable(mine(call));
        return new JSONObject(ring(thread, call.body.optString("media"), "member", server.accounts.member(call).name).toString());
    }

    private JSONObject incoming(Call call) throws JSONException {
        String member = server.accounts.member(call).id;
        JSONArray out = new JSONArray();
        for (JSONObject ringing : calls.values()) {
            if (ringing.getString("member").equals(member) && ringing.getString("from").equals("team")
                && ringing.getString("status").equals("RINGING")) out.put(new JSONObject(ringing.toString()));
        }
        return new JSONObject().put("items", out);
    }

    private JSONObject respond(Call call) throws JSONException {
        String member = server.accounts.member(call).id;
        JSONObject ringing = calls.get(call.param("id"));
        if (ringing == null || !ringing.getString("member").equals(member)) throw new ApiError(404, "No such call.");
        if (!ringing.getString("from").equals("team")) throw new ApiError(409, "You started this call.");
        if (!ringing.getString("status").equals("RINGING")) throw new ApiError(409, "This call is no longer ringing.");
        if (!call.body.has("accept")) throw new ApiError(400, "accept is required.");
        ringing.put("status", call.body.getBoolean("accept") ? "ACCEPTED" : "DECLINED").put("answered", stamp());
        return new JSONObject(ringing.toString());
    }

    // ---- shared

    private long stamp() {
        // Strictly increasing, so that after= never skips a message made in the same millisecond.
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private JSONObject thread(String id) {
        JSONObject thread = threads.get(id);
        if (thread == null) throw new ApiError(404, "No such conversation.");
        return thread;
    }

    private JSONObject open(String id) {
        return writable(thread(id));
    }

    private JSONObject mine(Call call) throws JSONException {
        JSONObject thread = threads.get(call.param("id"));
        if (thread == null || !thread.getString("member").equals(server.accounts.member(call).id)) {
            throw new ApiError(404, "No such conversation.");
        }
        return thread;
    }

    private static JSONObject writable(JSONObject thread) {
        if (thread.optString("status").equals("ARCHIVED")) throw new ApiError(409, "This conversation is archived.");
        return thread;
    }

    private JSONObject add(JSONObject thread, JSONObject message, String sender, String senderName) throws JSONException {
        long now = stamp();
        message.put("id", "MSG-" + BackendServer.randomHex(4)).put("threadId", thread.getString("id"))
            .put("sender", sender).put("senderName", senderName).put("created", now);
        messages.get(thread.getString("id")).add(message);
        thread.put("updated", now).put("lastMessage", message.optString("text", message.optString("label")));
        return new JSONObject(message.toString());
    }

    private JSONObject ring(JSONObject thread, String media, String from, String fromName) throws JSONException {
        if (!media.equals("voice") && !media.equals("video")) throw new ApiError(400, "media must be voice or video.");
        String id = "CALL-" + BackendServer.randomHex(4);
        JSONObject call = new JSONObject().put("id", id).put("threadId", thread.getString("id"))
            .put("threadTitle", thread.getString("title")).put("member", thread.getString("member"))
            .put("media", media).put("from", from).put("fromName", fromName).put("status", "RINGING").put("created", stamp());
        calls.put(id, call);
        return call;
    }

    private static JSONObject summary(JSONObject thread) throws JSONException {
        JSONObject out = new JSONObject(thread.toString());
        out.remove("member");
        return out;
    }
}
