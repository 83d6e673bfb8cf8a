/*
 * Part of the stand-in for the OneHealth backend (see BackendServer): the member's shared location
 * (/api/care/location), the one list of care requests of every service (/api/care/requests: user care
 * requests, transportation trips, ...), which the app's request queue sends with its clientRequestId and which
 * are answered with their receipt id, and blood-donation matches (/api/care/blood-matches), which a hospital
 * coordinator proposes (proposeMatch, for tests) and the member accepts as donor. Each record has a version;
 * a cancel or accept with another version is refused with 409. A request sent to a chosen branch carries that
 * branch's name and phone (branchInfo); the provider's side moves a request on with advance(...) (a test or the
 * start command), and a request it completes is offered for the member's feedback.
 */
package com.example.onehealth.backend;

import com.example.onehealth.backend.BackendServer.ApiError;
import com.example.onehealth.backend.BackendServer.Call;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CareRequests {
    /** Statuses in which the member may still cancel a request. */
    private static final Set<String> CANCELLABLE =
        Set.of("Requested", "Accepted", "Submitted", "Searching", "Offered", "Assigned", "No Responder");

    private record Owned(String owner, JSONObject json) {}

    private final BackendServer server;
    /** member id -> {lat, lng, address} */
    private final Map<String, JSONObject> locations = new HashMap<>();
    private final List<Owned> requests = new ArrayList<>();
    private final List<Owned> matches = new ArrayList<>();

    CareRequests(BackendServer server) {
        this.server = server;
        server.route("GET", "/api/care/location", call -> location(owner(call)))
            .route("POST", "/api/care/location", this::saveLocation)
            .route("GET", "/api/care/requests", this::list)
            .route("POST", "/api/care/requests", this::create)
            .route("GET", "/api/care/requests/{id}", call -> copy(request(call).json))
            .route("POST", "/api/care/requests/{id}/cancel", this::cancel)
            .route("GET", "/api/care/blood-matches", this::matches)
            .route("POST", "/api/care/blood-matches/{id}/accept", this::accept);
    }

    private String owner(Call call) {
        return server.accounts.member(call).id;
    }

    private JSONObject location(String owner) throws JSONException {
        return copy(locations.getOrDefault(owner, new JSONObject()));
    }

    private JSONObject saveLocation(Call call) throws JSONException {
        String owner = owner(call);
        double lat = coordinate(call.body, "lat", 90);
        double lng = coordinate(call.body, "lng", 180);
        locations.put(owner, new JSONObject().put("lat", lat).put("lng", lng).put("address", call.body.optString("address").trim()));
        return location(owner);
    }

    private JSONObject list(Call call) throws JSONException {
        String owner = owner(call);
        String service = call.query("service");
        JSONArray items = new JSONArray();
        for (int i = requests.size() - 1; i >= 0; i--) {
            Owned request = requests.get(i);
            if (request.owner.equals(owner) && (service.isEmpty() || service.equals(request.json.getString("service")))) {
                items.put(copy(request.json));
            }
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject create(Call call) throws JSONException {
        String owner = owner(call);
        JSONObject body = call.body;
        String clientId = body.optString("clientRequestId", body.optString("clientId")).trim();
        // The queue resends a request until it has a receipt: the same client id answers the same request.
        for (Owned request : requests) {
            if (!clientId.isEmpty() && request.owner.equals(owner) && clientId.equals(request.json.optString("clientId"))) {
                return copy(request.json);
            }
        }
        String service = body.optString("service").trim();
        if (service.isEmpty()) throw new ApiError(422, "Choose a service.");
        double lat = coordinate(body, "lat", 90);
        double lng = coordinate(body, "lng", 180);
        String branch = body.optString("branch").trim();
        boolean autoAssign = body.optBoolean("autoAssignBranch");
        if (branch.isEmpty() && !autoAssign) throw new ApiError(422, "Choose a branch or the nearest available one.");
        if (body.optString("description").isBlank()) throw new ApiError(422, "Describe the help you need.");
        int victims = body.optInt("victims", 0);
        if (victims < 1 || victims > 1000) throw new ApiError(422, "Enter a valid number of people.");
        if (service.equals("Transportation")) {
            JSONObject transport = body.optJSONObject("transport");
            if (body.optString("patientName").isBlank() || body.optString("contactPhone").isBlank()
                || body.optString("transferTo").isBlank() || transport == null || transport.optString("pickupAddress").isBlank()) {
                throw new ApiError(422, "Enter the patient name, contact phone, pickup address and destination.");
            }
        }
        long now = System.currentTimeMillis();
        // A chosen branch receives the request; without one the nearest available branch is searched for.
        String status = branch.isEmpty() ? "Searching" : "Requested";
        JSONObject request = new JSONObject(body.toString())
            .put("id", String.format("CR-%06d", requests.size() + 1))
            .put("clientId", clientId.isEmpty() ? BackendServer.randomHex(8) : clientId)
            .put("service", service)
            .put("lat", lat)
            .put("lng", lng)
            .put("status", status)
            .put("version", 1)
            .put("created", now)
            .put("updated", now)
            .put("certificate", JSONObject.NULL)
            .put("assignedResources", new JSONArray())
            .put("timeline", new JSONArray().put(event(status, now, "")));
        request.remove("clientRequestId");
        for (JSONObject found : server.facilities.branches) {
            if (found.getString("id").equals(branch)) {
                request.put("branchInfo", new JSONObject().put("name", found.getString("name")).put("contactPhone", found.optString("contactPhone")));
            }
        }
        requests.add(new Owned(owner, request));
        return copy(request);
    }

    private JSONObject cancel(Call call) throws JSONException {
        JSONObject request = request(call).json;
        if (call.body.optInt("version", -1) != request.getInt("version")) {
            throw new ApiError(409, "This request has changed. Refresh and try again.");
        }
        if (!CANCELLABLE.contains(request.getString("status"))) {
            throw new ApiError(409, "This request can no longer be cancelled.");
        }
        long now = System.currentTimeMillis();
        String note = String.join(": ", List.of(call.body.optString("reason"), call.body.optString("note")).stream()
            .filter(part -> !part.isBlank()).distinct().toList());
        request.put("status", "Cancelled").put("version", request.getInt("version") + 1).put("updated", now)
            .put("cancelReason", call.body.optString("reason"))
            .getJSONArray("timeline").put(event("Cancelled", now, note));
        return copy(request);
    }

    private JSONObject matches(Call call) throws JSONException {
        String owner = owner(call);
        JSONArray items = new JSONArray();
        for (Owned match : matches) {
            if (match.owner.equals(owner)) items.put(copy(match.json));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject accept(Call call) throws JSONException {
        String owner = owner(call);
        Owned match = matches.stream()
            .filter(m -> m.owner.equals(owner) && m.json.optString("id").equals(call.param("id")))
            .findFirst().orElseThrow(() -> new ApiError(404, "No such blood match."));
        if (call.body.optInt("version", -1) != match.json.getInt("version")) {
            throw new ApiError(409, "This match has changed. Refresh and try again.");
        }
        if (!match.json.getString("status").equals("Proposed")) throw new ApiError(409, "This match is no longer open.");
        match.json.put("status", "Accepted").put("version", match.json.getInt("version") + 1)
            .put("updated", System.currentTimeMillis());
        return copy(match.json);
    }

    // ---- for the operators (tests, the start command)

    /**
     * The provider's side moves a care request on: its status, and the team's position and arrival estimate in
     * minutes where given (null leaves them as they were), as a step in its timeline. Returns the request.
     */
    public JSONObject advance(String requestId, String status, Double lat, Double lng, Integer etaMinutes) throws JSONException {
        synchronized (server) {
            Owned request = requests.stream().filter(r -> r.json.optString("id").equals(requestId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No care request " + requestId));
            long now = System.currentTimeMillis();
            JSONObject step = event(status, now, "");
            if (lat != null && lng != null) {
                request.json.put("latestTeamPosition", new JSONObject().put("lat", lat).put("lng", lng).put("updated", now));
                step.put("lat", lat).put("lng", lng);
            }
            if (etaMinutes != null) request.json.put("etaMinutes", etaMinutes);
            request.json.put("status", status).put("version", request.json.getInt("version") + 1).put("updated", now)
                .getJSONArray("timeline").put(step);
            if (status.equals("Completed")) server.feedback.completed(request.owner, "care", requestId, request.json.getString("service"));
            return copy(request.json);
        }
    }

    /** A hospital coordinator proposes the member (by id) as donor for a patient's request; returns the match id. */
    public String proposeMatch(String memberId, String hospital, String bloodGroup) throws JSONException {
        synchronized (server) {
            String id = String.format("BM-%06d", matches.size() + 1);
            matches.add(new Owned(memberId, new JSONObject()
                .put("id", id)
                .put("status", "Proposed")
                .put("isDonor", 1)
                .put("version", 1)
                .put("hospital", hospital)
                .put("bloodGroup", bloodGroup)
                .put("created", System.currentTimeMillis())));
            return id;
        }
    }

    /** The member's own request named in the path; 404 for any other. */
    private Owned request(Call call) {
        String owner = owner(call);
        return requests.stream()
            .filter(r -> r.owner.equals(owner) && r.json.optString("id").equals(call.param("id")))
            .findFirst().orElseThrow(() -> new ApiError(404, "No such care request."));
    }

    private static JSONObject event(String status, long created, String note) throws JSONException {
        return new JSONObject().put("status", status).put("created", created).put("note", note)
            .put("lat", JSONObject.NULL).put("lng", JSONObject.NULL);
    }

    private static double coordinate(JSONObject body, String name, double limit) {
        double value = body.optDouble(name, Double.NaN);
        if (Double.isNaN(value) || Math.abs(value) > limit) throw new ApiError(422, "Enter valid coordinates.");
        return value;
    }

    private static JSONObject copy(JSONObject json) throws JSONException {
        return new JSONObject(json.toString());
    }
}
