/*
 * Part of the stand-in for the OneHealth backend (see BackendServer): the ambulance vehicle portal. Its accounts
 * are the fleet's vehicles (TeamService: a dispatcher adds an ambulance or resets its password and gets the
 * credential); the assignment it works on and the request it serves are the team's and the member's (one store).
 * A vehicle signs in, changes its temporary password, reads its dashboard (current assignment, its request and
 * the history), sends status steps and its position. Kept in memory for one run.
 */
package com.example.onehealth.backend;

import com.example.onehealth.backend.BackendServer.ApiError;
import com.example.onehealth.backend.BackendServer.Call;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VehicleService {
    private final TeamService fleet;
    private final EmergencyService emergency;
    /** session token -> {vehicleId, at (when it signed in)} */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** vehicle id -> push token */
    private final Map<String, String> pushTokens = new HashMap<>();

    VehicleService(BackendServer server, TeamService fleet, EmergencyService emergency) {
        this.fleet = fleet;
        this.emergency = emergency;
        server.route("POST", "/api/vehicle/login", this::login)
            .route("POST", "/api/vehicle/change-password", call -> TeamService.changePassword(vehicle(call), call.body))
            .route("POST", "/api/vehicle/logout", call -> { vehicle(call); sessions.remove(call.bearer); return new JSONObject().put("ok", true); })
            .route("GET", "/api/vehicle/dashboard", call -> dashboard(vehicle(call)))
            .route("POST", "/api/vehicle/requests/{id}/status", this::status)
            .route("POST", "/api/vehicle/requests/{id}/position", this::position)
            .route("POST", "/api/vehicle/push-token", call -> { pushTokens.put(vehicle(call).getString("id"), call.body.getString("token")); return new JSONObject().put("registered", true); });
    }

    private JSONObject login(Call call) throws JSONException {
        String username = call.body.optString("username").trim();
        for (JSONObject vehicle : fleet.vehicles.values()) {
            if (vehicle.getString("username").equals(username) && vehicle.optString("password").equals(call.body.optString("password"))) {
                if (!vehicle.getBoolean("active")) throw new ApiError(403, "This ambulance is turned off. Ask your dispatcher.");
                String token = "vehicle-" + BackendServer.randomHex(24);
                sessions.put(token, new JSONObject().put("vehicleId", vehicle.getString("id")).put("at", System.currentTimeMillis()));
                return new JSONObject().put("token", token).put("mustChangePassword", vehicle.optBoolean("mustChange"))
                    .put("vehicle", new JSONObject().put("id", vehicle.getString("id")).put("plate", vehicle.getString("plate")));
            }
        }
        throw new ApiError(403, "Wrong vehicle username or password.");
    }

    /** The signed-in vehicle; 401 when its session ended (a reset password ends them all, as does turning it off). */
    private JSONObject vehicle(Call call) {
        JSONObject session = sessions.get(call.bearer);
        JSONObject vehicle = session == null ? null : fleet.vehicles.get(session.optString("vehicleId"));
        if (vehicle == null || !vehicle.optBoolean("active") || session.optLong("at") < vehicle.optLong("credentialAt")) {
            sessions.remove(call.bearer);
            throw new ApiError(401, "Vehicle sign in required.");
        }
        return vehicle;
    }

    private JSONObject dashboard(JSONObject vehicle) throws JSONException {
        String id = vehicle.getString("id");
        JSONObject current = fleet.currentAssignment(id);
        JSONArray history = new JSONArray();
        for (JSONObject assignment : fleet.assignments) {
            if (assignment.getString("vehicleId").equals(id) && !"ASSIGNED".equals(assignment.getString("status"))) {
                history.put(new JSONObject().put("id", assignment.getString("id")).put("status", assignment.getString("status"))
                    .put("assigned_at", assignment.getLong("assigned_at")).put("ended_at", assignment.optLong("ended_at"))
                    .put("plate_snapshot", assignment.getString("plate_snapshot")).put("request", assignment.getString("requestId"))
                    .put("reason", assignment.optString("reason")));
            }
        }
        JSONObject request = current == null ? null : emergency.requests.get(current.getString("requestId"));
        return new JSONObject().put("vehicle", new JSONObject().put("id", id).put("plate", vehicle.getString("plate")))
            .put("assignment", current == null ? JSONObject.NULL : EmergencyService.copy(current))
            .put("request", request == null ? JSONObject.NULL : TeamService.view(request))
            .put("history", history);
    }

    /** The request of the vehicle's current assignment named in the body; 409 when it is not that. */
    private JSONObject assigned(Call call, JSONObject vehicle) {
        JSONObject current = fleet.currentAssignment(vehicle.optString("id"));
        if (current == null || !current.optString("id").equals(call.body.optString("assignmentId")) || !current.optString("requestId").equals(call.param("id"))) {
            throw new ApiError(409, "This assignment is no longer yours.");
        }
        return emergency.requests.get(call.param("id"));
    }

    private JSONObject status(Call call) throws JSONException {
        JSONObject request = assigned(call, vehicle(call));
        String status = call.body.optString("status");
        if (!TeamService.TEAM_STATUSES.contains(status)) throw new ApiError(422, "Unknown status " + status + ".");
        if (call.body.has("lat") && call.body.has("lng")) position(request, call.body);
        fleet.setStatus(request, status, call.body.optString("destinationHospital"));
        return TeamService.view(request);
    }

    private JSONObject position(Call call) throws JSONException {
        JSONObject request = assigned(call, vehicle(call));
        position(request, call.body);
        return TeamService.view(request);
    }

    private static void position(JSONObject request, JSONObject body) throws JSONException {
        request.put("latestTeamPosition", new JSONObject().put("lat", body.getDouble("lat")).put("lng", body.getDouble("lng"))
            .put("at", System.currentTimeMillis()).put("source", "ambulance"));
    }
}
