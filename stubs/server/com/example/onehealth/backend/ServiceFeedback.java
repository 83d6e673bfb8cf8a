/*
 * Part of the stand-in for the OneHealth backend (see BackendServer): the member's feedback on services that
 * are done. GET /api/device/service-feedback/eligible lists the member's completed services, each with the
 * feedback given ({id, module, service, completed, feedback?}); POST /api/device/service-feedback takes
 * {module, request, rating 1-5, comment} once per service. A service's store reports a request it completed
 * with completed(...). Kept in memory for one run.
 */
package com.example.onehealth.backend;

import com.example.onehealth.backend.BackendServer.ApiError;
import com.example.onehealth.backend.BackendServer.Call;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceFeedback {
    private final BackendServer server;
    /** module|request id -> {id, module, service, completed, member, feedback?} */
    private final Map<String, JSONObject> completed = new LinkedHashMap<>();

    ServiceFeedback(BackendServer server) {
        this.server = server;
        server.route("GET", "/api/device/service-feedback/eligible", this::eligible)
            .route("POST", "/api/device/service-feedback", this::submit);
    }

    /** A service completed the member's request (module: its area, e.g. care, blood, emergency). */
    public void completed(String memberId, String module, String requestId, String service) throws JSONException {
        synchronized (server) {
            completed.put(module + "|" + requestId, new JSONObject().put("id", requestId).put("module", module)
                .put("service", service).put("completed", System.currentTimeMillis()).put("member", memberId));
        }
    }

    /** The feedback given on the request, or null. */
    public JSONObject feedback(String module, String requestId) {
        synchronized (server) {
            JSONObject item = completed.get(module + "|" + requestId);
            return item == null ? null : item.optJSONObject("feedback");
        }
    }

    private JSONObject eligible(Call call) throws JSONException {
        String member = server.accounts.member(call).id;
        JSONArray items = new JSONArray();
        for (JSONObject item : completed.values()) {
            if (!item.getString("member").equals(member)) continue;
            JSONObject out = new JSONObject(item.toString());
            out.remove("member");
            items.put(out);
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject submit(Call call) throws JSONException {
        String member = server.accounts.member(call).id;
        JSONObject item = completed.get(call.body.optString("module") + "|" + call.body.optString("request"));
        if (item == null || !item.getString("member").equals(member)) throw new ApiError(404, "No completed service to rate.");
        Object rating = call.body.opt("rating");
        if (!(rating instanceof Integer) || (Integer) rating < 1 || (Integer) rating > 5) {
            throw new ApiError(400, "Choose a rating from 1 to 5 stars.");
        }
        String comment = call.body.optString("comment").trim();
        if (comment.length() > 2000) throw new ApiError(400, "A comment is at most 2000 characters.");
        if (item.has("feedback")) throw new ApiError(409, "Feedback for this service was already sent.");
        item.put("feedback", new JSONObject().put("rating", rating).put("comment", comment).put("created", System.currentTimeMillis()));
        return new JSONObject().put("id", item.getString("id")).put("feedback", item.getJSONObject("feedback"));
    }
}
