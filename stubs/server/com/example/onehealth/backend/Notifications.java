/*
 * Part of the stand-in for the OneHealth backend (see BackendServer): the notifications the app's feed, its
 * urgent-alert popup and push registration use. GET /api/notifications/feed answers the published alerts,
 * newest first, with the fields NotificationRepository and the feed cards read; POST /api/notifications/push-token
 * keeps the push address a signed-in device registers. The backend's operators publish alerts; here a test or
 * the start command does it with publish(...). Kept in memory for one run.
 */
package com.example.onehealth.backend;

import com.example.onehealth.backend.BackendServer.ApiError;
import com.example.onehealth.backend.BackendServer.Call;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Notifications {
    private static final List<String> PRIORITIES = List.of("CRITICAL", "WARNING", "INFO");
    private final BackendServer server;
    private final List<JSONObject> items = new ArrayList<>();
    /** device id -> push token */
    private final Map<String, String> pushTokens = new HashMap<>();

    Notifications(BackendServer server) {
        this.server = server;
        server.route("GET", "/api/notifications/feed", call -> feed());
        server.route("POST", "/api/notifications/push-token", this::pushToken);
    }

    /** Publishes an alert to every member (English and Myanmar texts); alarm marks it urgent. Returns its id. */
    public String publish(String category, String title, String titleMm, String message, String messageMm,
                          String priority, boolean alarm) throws JSONException {
        if (!PRIORITIES.contains(priority)) throw new IllegalArgumentException("priority must be one of " + PRIORITIES);
        synchronized (server) {
            String id = "NTF-" + BackendServer.randomHex(4);
            items.add(0, new JSONObject()
                .put("id", id)
                .put("category", category)
                .put("title", title)
                .put("titleMm", titleMm)
                .put("message", message)
                .put("messageMm", messageMm)
                .put("priority", priority)
                .put("alarm", alarm)
                .put("created", System.currentTimeMillis()));
            return id;
        }
    }

    /** The push token the device registered last, or null. */
    public String pushToken(String deviceId) {
        synchronized (server) {
            return pushTokens.get(deviceId);
        }
    }

    private JSONObject feed() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject item : items) out.put(new JSONObject(item.toString()));
        return new JSONObject().put("items", out);
    }

    private JSONObject pushToken(Call call) throws JSONException {
        AccountService.Session session = server.accounts.session(call);
        String token = call.body.optString("token").trim();
        if (token.isEmpty()) throw new ApiError(400, "A push token is required.");
        pushTokens.put(session.deviceId, token);
        return new JSONObject().put("registered", true);
    }
}
