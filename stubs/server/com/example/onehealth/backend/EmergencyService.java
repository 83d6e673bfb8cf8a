/*
 * Part of the stand-in for the OneHealth backend (see BackendServer): emergency requests. Members send theirs
 * (POST /api/emergency/requests, through the app's request queue: the receipt is the request's id), read them
 * back and cancel them with a reason. The one store of emergency requests: the team portal's incoming
 * requests are these. Kept in memory for one run.
 */
package com.example.onehealth.backend;

import com.example.onehealth.backend.BackendServer.ApiError;
import com.example.onehealth.backend.BackendServer.Call;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EmergencyService {
    static final Set<String> CLOSED = Set.of("Completed", "Cancelled", "Declined", "Expired");
    private final BackendServer server;
    /** request id -> request, oldest first */
    final Map<String, JSONObject> requests = new LinkedHashMap<>();

    EmergencyService(BackendServer server) {
        this.server = server;
        server.route("POST", "/api/emergency/requests", this::create)
            .route("GET", "/api/emergency/requests", this::mine)
            .route("GET", "/api/emergency/requests/{id}", call -> copy(own(call)))
            .route("POST", "/api/emergency/requests/{id}/cancel", this::cancel);
    }

    /** A member's request by id, for tests; null when there is none. */
    public JSONObject request(String id) throws JSONException {
        synchronized (server) {
            JSONObject found = requests.get(id);
            return found == null ? null : copy(found);
        }
    }

    private JSONObject create(Call call) throws JSONException {
        AccountService.Member member = server.accounts.member(call);
        JSONObject body = call.body;
        String clientId = body.optString("clientId").trim();
        // A resent queue row gets the request it made the first time.
        for (JSONObject existing : requests.values()) {
            if (!clientId.isEmpty() && clientId.equals(existing.optString("client_id")) && member.id.equals(existing.optString("member_id"))) {
                return copy(existing);
            }
        }
        boolean point = !body.isNull("lat") && !body.isNull("lng");
        if (!point && body.optString("address").isBlank()) throw new ApiError(422, "The emergency location is required.");
        if (body.optString("contactPhone").isBlank()) throw new ApiError(422, "A contact phone is required.");
        JSONObject details = body.optJSONObject("details");
        if (details == null || details.optString("incidentType").isBlank()) throw new ApiError(422, "Choose what happened.");
        long now = System.currentTimeMillis();
        String id = "EMR-" + BackendServer.randomHex(4).toUpperCase();
        JSONObject request = new JSONObject()
            .put("id", id)
            .put("client_id", clientId)
            .put("member_id", member.id)
            .put("service", "Emergency")
            .put("status", "Pending")
            .put("organisationEid", body.opt("organisationEid"))
            .put("providerType", body.optString("providerType"))
            .put("address", body.optString("address"))
            .put("township", body.optString("township"))
            .put("city", body.optString("city"))
            .put("contactPhone", body.optString("contactPhone").trim())
            .put("shareLiveLocation", body.optBoolean("shareLiveLocation"))
            .put("details", new JSONObject(details.toString()))
            .put("assigned_team", JSONObject.NULL)
            .put("created", now)
            .put("updated", now);
        if (point) request.put("lat", body.getDouble("lat")).put("lng", body.getDouble("lng"));
        requests.put(id, request);
        return copy(request);
    }

    private JSONObject mine(Call call) throws JSONException {
        AccountService.Member member = server.accounts.member(call);
        JSONArray items = new JSONArray();
        for (JSONObject request : requests.values()) {
            if (member.id.equals(request.optString("member_id"))) items.put(copy(request));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject own(Call call) {
        AccountService.Member member = server.accounts.member(call);
        JSONObject request = requests.get(call.param("id"));
        if (request == null || !member.id.equals(request.optString("member_id"))) throw new ApiError(404, "Emergency request not found.");
        return request;
    }

    private JSONObject cancel(Call call) throws JSONException {
        JSONObject request = own(call);
        String reason = call.body.optString("reason").trim();
        if (reason.isEmpty()) throw new ApiError(422, "A cancellation reason is required.");
        if (CLOSED.contains(request.optString("status"))) throw new ApiError(409, "This request is already " + request.optString("status") + ".");
        server.teams.endAssignment(request.getString("id"), "CANCELLED", reason);
        request.put("status", "Cancelled").put("cancel_reason", reason).put("cancelled_by", "member")
            .put("updated", System.currentTimeMillis());
        return copy(request);
    }

    static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }
}
