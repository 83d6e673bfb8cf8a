/*
 * Part of the stand-in for the OneHealth backend (see BackendServer): the emergency team portal and the
 * dispatcher's ambulance fleet. Teams sign in with their own accounts (separate from member accounts), see the
 * members' emergency requests (EmergencyService's store: incoming, active, closed), accept or decline them, move
 * them through their statuses, share their position, and assign the fleet's ambulances to them. Members apply
 * for team access (team applications). Team accounts are made by OneHealth's operators once an organization
 * is verified; here addTeam(...) (a test) does that, with a temporary password that must
 * be changed at the first sign-in, or approve(...) does it from a member's application. Each ambulance of a fleet gets a vehicle account (its credential), which the
 * vehicle portal signs in with. Kept in memory for one run.
 */
package com.example.onehealth.backend;

import com.example.onehealth.backend.BackendServer.ApiError;
import com.example.onehealth.backend.BackendServer.Call;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeamService {
    static final long SESSION_MS = 12L * 60 * 60 * 1000;
    static final Set<String> TEAM_STATUSES = Set.of("On the Way", "Arrived at Scene", "Hospital Handover", "Completed");
    private final BackendServer server;
    private final EmergencyService emergency;
    /** team id -> team (its account and settings) */
    final Map<String, JSONObject> teams = new LinkedHashMap<>();
    /** session token -> {teamId, expires} */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** vehicle id -> vehicle (its plate, team and account) */
    final Map<String, JSONObject> vehicles = new LinkedHashMap<>();
    /** ambulance assignments, oldest first */
    final List<JSONObject> assignments = new ArrayList<>();
    private final List<JSONObject> applications = new ArrayList<>();
    /** application id -> the password its applicant chose (not shown with the application) */
    private final Map<String, String> applicationPasswords = new HashMap<>();

    TeamService(BackendServer server, EmergencyService emergency) {
        this.server = server;
        this.emergency = emergency;
        server.route("POST", "/api/team/login", this::login)
            .route("GET", "/api/team/session", call -> new JSONObject().put("mustChangePassword", team(call).optBoolean("mustChange")).put("team", identity(team(call))))
            .route("POST", "/api/team/forgot-password", this::forgotPassword)
            .route("POST", "/api/team/change-password", call -> changePassword(team(call), call.body))
            .route("POST", "/api/team/logout", call -> { team(call); sessions.remove(call.bearer); return new JSONObject().put("ok", true); })
            .route("GET", "/api/team/dashboard", call -> dashboard(team(call)))
            .route("POST", "/api/team/availability", call -> { team(call).put("available", call.body.getBoolean("available")); return dashboard(team(call)); })
            .route("POST", "/api/team/response-hours", this::responseHours)
            .route("POST", "/api/team/resources/{id}/availability", this::resourceAvailability)
            .route("GET", "/api/team/requests", this::requests)
            .route("GET", "/api/team/requests/{id}", call -> view(visible(call, team(call))))
            .route("POST", "/api/team/requests/{id}/accept", this::accept)
            .route("POST", "/api/team/requests/{id}/decline", this::decline)
            .route("POST", "/api/team/requests/{id}/cancel", this::cancel)
            .route("POST", "/api/team/requests/{id}/status", this::status)
            .route("POST", "/api/team/requests/{id}/position", this::position)
            .route("POST", "/api/team/requests/{id}/assign-ambulance", this::assign)
            .route("GET", "/api/team/hospitals", this::hospitals)
            .route("GET", "/api/team/ambulances", this::fleet)
            .route("POST", "/api/team/ambulances", call -> saveAmbulance(call, null))
            .route("POST", "/api/team/ambulances/{id}", call -> saveAmbulance(call, call.param("id")))
            .route("POST", "/api/team/ambulances/{id}/reset-password", this::resetPassword)
            .route("POST", "/api/emergency/team-applications", this::apply)
            .route("GET", "/api/emergency/team-applications/mine", this::myApplications);
    }

    // ---- for the operators (tests, the start command)

    /** Makes a verified team's account with a temporary password, to be changed at the first sign-in. Returns its id. */
    public String addTeam(String username, String temporaryPassword, String name, double branchLat, double branchLng) throws JSONException {
        synchronized (server) {
            String id = "TEAM-" + BackendServer.randomHex(3).toUpperCase();
            teams.put(id, new JSONObject().put("id", id).put("username", username).put("password", temporaryPassword)
                .put("name", name).put("branch_lat", branchLat).put("branch_lng", branchLng).put("available", true)
                .put("response24h", true).put("responseFrom", "").put("responseUntil", "").put("mustChange", true)
                .put("resources", new JSONArray()
                    .put(new JSONObject().put("id", id + "-R1").put("name", "Paramedic crew").put("available", true))
                    .put(new JSONObject().put("id", id + "-R2").put("name", "Stretcher & oxygen").put("available", true))));
            return id;
        }
    }

    /** Approves a verified team application: its team account, with the username and password the applicant chose. */
    public String approve(String applicationId) throws JSONException {
        synchronized (server) {
            JSONObject application = applications.stream().filter(a -> a.optString("id").equals(applicationId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No application " + applicationId));
            String id = addTeam(application.getString("username"), applicationPasswords.get(applicationId), application.getString("organizationName"),
                application.optDouble("branchLat", 0), application.optDouble("branchLng", 0));
            teams.get(id).put("mustChange", false);
            application.put("status", "Approved").put("teamId", id);
            return id;
        }
    }

    /** A team's account and settings, for tests. */
    public JSONObject account(String id) throws JSONException {
        synchronized (server) {
            return EmergencyService.copy(teams.get(id));
        }
    }

    /** The fleet's vehicle with this plate (its account included), for tests; null when there is none. */
    public JSONObject vehicle(String plate) throws JSONException {
        synchronized (server) {
            for (JSONObject vehicle : vehicles.values()) if (vehicle.getString("plate").equals(plate)) return EmergencyService.copy(vehicle);
            return null;
        }
    }

    // ---- team sessions

    private JSONObject login(Call call) throws JSONException {
        String username = call.body.optString("username").trim();
        for (JSONObject team : teams.values()) {
            if (team.getString("username").equals(username) && team.getString("password").equals(call.body.optString("password"))) {
                String token = "team-" + BackendServer.randomHex(24);
                long expires = System.currentTimeMillis() + SESSION_MS;
                sessions.put(token, new JSONObject().put("teamId", team.getString("id")).put("expires", expires));
                return new JSONObject().put("token", token).put("expires", expires).put("team", identity(team))
                    .put("mustChangePassword", team.optBoolean("mustChange"));
            }
        }
        throw new ApiError(403, "Wrong team username or password.");
    }

    JSONObject team(Call call) {
        JSONObject session = sessions.get(call.bearer);
        if (session == null || session.optLong("expires") <= System.currentTimeMillis()) {
            sessions.remove(call.bearer);
            throw new ApiError(401, "Emergency Team sign in required.");
        }
        return teams.get(session.optString("teamId"));
    }

    private static JSONObject identity(JSONObject team) throws JSONException {
        return new JSONObject().put("id", team.getString("id")).put("name", team.getString("name"))
            .put("branch_lat", team.getDouble("branch_lat")).put("branch_lng", team.getDouble("branch_lng"));
    }

    private JSONObject forgotPassword(Call call) throws JSONException {
        String username = call.body.optString("username").trim();
        if (username.isEmpty()) throw new ApiError(422, "Enter your team username.");
        // The organization administrator resets it after checking who asks; the same answer for any name.
        for (JSONObject team : teams.values()) {
            if (team.getString("username").equals(username)) team.put("resetRequested", System.currentTimeMillis());
        }
        return new JSONObject().put("submitted", true);
    }

    /** A team's or a vehicle's (VehicleService) own password change: the current password, then a new one of 8 or more characters. */
    static JSONObject changePassword(JSONObject account, JSONObject body) throws JSONException {
        String next = body.optString("newPassword");
        if (!account.getString("password").equals(body.optString("currentPassword"))) throw new ApiError(422, "The current password is wrong.");
        if (next.length() < 8) throw new ApiError(422, "The new password needs at least 8 characters.");
        if (next.equals(account.getString("password"))) throw new ApiError(422, "Choose a password different from the current one.");
        account.put("password", next).put("mustChange", false);
        return new JSONObject().put("changed", true);
    }

    // ---- dashboard and settings

    private JSONObject dashboard(JSONObject team) throws JSONException {
        int incoming = 0, active = 0, completed = 0;
        for (JSONObject request : emergency.requests.values()) {
            if (incoming(request, team)) incoming++;
            else if (team.getString("id").equals(request.optString("assigned_team"))) {
                if (EmergencyService.CLOSED.contains(request.optString("status"))) completed++;
                else active++;
            }
        }
        return new JSONObject().put("team", identity(team)).put("available", team.getBoolean("available"))
            .put("response24h", team.getBoolean("response24h")).put("responseFrom", team.getString("responseFrom"))
            .put("responseUntil", team.getString("responseUntil")).put("resources", new JSONArray(team.getJSONArray("resources").toString()))
            .put("counts", new JSONObject().put("incoming", incoming).put("active", active).put("completed", completed));
    }

    private JSONObject responseHours(Call call) throws JSONException {
        JSONObject team = team(call);
        boolean allDay = call.body.optBoolean("response24h");
        String from = call.body.optString("responseFrom"), until = call.body.optString("responseUntil");
        if (!allDay && !(from.matches("\\d{2}:\\d{2}") && until.matches("\\d{2}:\\d{2}"))) throw new ApiError(422, "Enter the response hours as HH:MM.");
        team.put("response24h", allDay).put("responseFrom", allDay ? "" : from).put("responseUntil", allDay ? "" : until);
        return dashboard(team);
    }

    private JSONObject resourceAvailability(Call call) throws JSONException {
        JSONArray resources = team(call).getJSONArray("resources");
        for (int i = 0; i < resources.length(); i++) {
            if (resources.getJSONObject(i).getString("id").equals(call.param("id"))) {
                resources.getJSONObject(i).put("available", call.body.getBoolean("available"));
                return new JSONObject(resources.getJSONObject(i).toString());
            }
        }
        throw new ApiError(404, "Resource not found.");
    }

    // ---- requests

    private boolean incoming(JSONObject request, JSONObject team) {
        JSONArray declined = request.optJSONArray("declined_by");
        if (declined != null) for (int i = 0; i < declined.length(); i++) if (declined.optString(i).equals(team.optString("id"))) return false;
        return request.isNull("assigned_team") && "Pending".equals(request.optString("status"));
    }

    private JSONObject requests(Call call) throws JSONException {
        JSONObject team = team(call);
        String scope = call.query("scope"), service = call.query("service");
        JSONArray items = new JSONArray();
        for (JSONObject request : emergency.requests.values()) {
            if (!service.isEmpty() && !service.equals(request.optString("service"))) continue;
            boolean mine = team.getString("id").equals(request.optString("assigned_team"));
            boolean closed = EmergencyService.CLOSED.contains(request.optString("status"));
            boolean shown = switch (scope) {
                case "incoming" -> incoming(request, team);
                case "closed" -> mine && closed;
                default -> mine && !closed;
            };
            if (shown) items.put(view(request));
        }
        return new JSONObject().put("items", items);
    }

    /** A request this team may see: an incoming one or its own. */
    private JSONObject visible(Call call, JSONObject team) {
        JSONObject request = emergency.requests.get(call.param("id"));
        if (request == null || !(incoming(request, team) || team.optString("id").equals(request.optString("assigned_team")))) {
            throw new ApiError(404, "Emergency request not found.");
        }
        return request;
    }

    private JSONObject own(Call call) {
        JSONObject team = team(call);
        JSONObject request = visible(call, team);
        if (!team.optString("id").equals(request.optString("assigned_team"))) throw new ApiError(409, "Accept the request first.");
        if (EmergencyService.CLOSED.contains(request.optString("status"))) throw new ApiError(409, "This request is already " + request.optString("status") + ".");
        return request;
    }

    static JSONObject view(JSONObject request) throws JSONException {
        JSONObject copy = EmergencyService.copy(request);
        copy.remove("member_id");
        return copy;
    }

    private static JSONObject touch(JSONObject request, String status) throws JSONException {
        return request.put("status", status).put("updated", System.currentTimeMillis());
    }

    private JSONObject accept(Call call) throws JSONException {
        JSONObject team = team(call);
        JSONObject request = visible(call, team);
        if (!incoming(request, team)) throw new ApiError(409, "This request is no longer waiting for a team.");
        request.put("assigned_team", team.getString("id")).put("assignedTeam", identity(team));
        return view(touch(request, "Accepted"));
    }

    private JSONObject decline(Call call) throws JSONException {
        JSONObject team = team(call);
        JSONObject request = visible(call, team);
        if (!incoming(request, team)) throw new ApiError(409, "Only a waiting request can be declined.");
        if (!request.has("declined_by")) request.put("declined_by", new JSONArray());
        request.getJSONArray("declined_by").put(team.getString("id"));
        return view(request);
    }

    private JSONObject cancel(Call call) throws JSONException {
        JSONObject request = own(call);
        String reason = call.body.optString("reason").trim();
        if (reason.isEmpty()) throw new ApiError(422, "A cancellation reason is required.");
        endAssignment(request.getString("id"), "CANCELLED", reason);
        request.put("cancel_reason", reason).put("cancelled_by", "team");
        return view(touch(request, "Cancelled"));
    }

    private JSONObject status(Call call) throws JSONException {
        JSONObject request = own(call);
        String status = call.body.optString("status");
        if (!TEAM_STATUSES.contains(status)) throw new ApiError(422, "Unknown status " + status + ".");
        setStatus(request, status, call.body.optString("destinationHospital"));
        return view(request);
    }

    /** A team's or its ambulance's status step; a hospital code names the destination. */
    void setStatus(JSONObject request, String status, String hospitalCode) throws JSONException {
        if (!hospitalCode.isBlank()) {
            JSONObject hospital = hospitalMaster().stream().filter(h -> h.optString("hospital_code").equals(hospitalCode)).findFirst()
                .orElse(new JSONObject().put("hospital_code", hospitalCode).put("name", hospitalCode));
            request.put("destinationHospital", new JSONObject(hospital.toString()));
        }
        if ("Completed".equals(status)) {
            endAssignment(request.getString("id"), "COMPLETED", "");
            server.feedback.completed(request.getString("member_id"), "emergency", request.getString("id"), request.getString("service"));
        }
        touch(request, status);
    }

    private JSONObject position(Call call) throws JSONException {
        JSONObject request = own(call);
        request.put("latestTeamPosition", new JSONObject().put("lat", call.body.getDouble("lat")).put("lng", call.body.getDouble("lng"))
            .put("at", System.currentTimeMillis()));
        return view(request);
    }

    private JSONObject hospitals(Call call) throws JSONException {
        JSONObject team = team(call);
        call.params.put("id", call.query("request"));
        JSONObject request = visible(call, team);
        double lat = request.optDouble("lat", team.getDouble("branch_lat")), lng = request.optDouble("lng", team.getDouble("branch_lng"));
        List<JSONObject> sorted = hospitalMaster();
        sorted.sort(Comparator.comparingDouble(h -> CareFacilities.distanceKm(lat, lng, h.optDouble("latitude"), h.optDouble("longitude"))));
        return new JSONObject().put("items", new JSONArray(sorted));
    }

    /** The hospital master (BloodService's, GET /api/directory), each hospital with its English name as its name. */
    private List<JSONObject> hospitalMaster() throws JSONException {
        List<JSONObject> master = new ArrayList<>();
        for (JSONObject hospital : server.blood.hospitals) master.add(EmergencyService.copy(hospital).put("name", hospital.getString("hospital_name_en")));
        return master;
    }

    // ---- the dispatcher's fleet

    private JSONObject fleet(Call call) throws JSONException {
        JSONObject team = team(call);
        JSONArray items = new JSONArray();
        for (JSONObject vehicle : vehicles.values()) {
            if (vehicle.getString("teamId").equals(team.getString("id"))) items.put(vehicleView(vehicle));
        }
        return new JSONObject().put("items", items);
    }

    JSONObject vehicleView(JSONObject vehicle) throws JSONException {
        JSONObject current = currentAssignment(vehicle.getString("id"));
        return new JSONObject().put("id", vehicle.getString("id")).put("plate", vehicle.getString("plate"))
            .put("active", vehicle.getBoolean("active")).put("username", vehicle.getString("username"))
            .put("assignment", current == null ? JSONObject.NULL : new JSONObject(current.toString()));
    }

    private static String plateKey(String plate) {
        return plate.toUpperCase().replaceAll("[^A-Z0-9]", "");
    }

    private JSONObject saveAmbulance(Call call, String id) throws JSONException {
        JSONObject team = team(call);
        JSONObject vehicle = id == null ? null : vehicles.get(id);
        if (id != null && (vehicle == null || !vehicle.getString("teamId").equals(team.getString("id")))) throw new ApiError(404, "Ambulance not found.");
        // One path edits the plate ({plateNumber}) or turns the ambulance on or off ({active}).
        if (vehicle != null && call.body.has("active") && !call.body.has("plateNumber")) {
            vehicle.put("active", call.body.getBoolean("active"));
            return vehicleView(vehicle);
        }
        String plate = call.body.optString("plateNumber").trim().toUpperCase();
        if (!plate.matches("[0-9][A-Z]-[0-9]{4}")) throw new ApiError(422, "Enter the plate as 1Q-9776.");
        for (JSONObject other : vehicles.values()) {
            if (other != vehicle && plateKey(other.getString("plate")).equals(plateKey(plate))) throw new ApiError(409, "Duplicate ambulance plate number");
        }
        JSONObject answer;
        if (vehicle == null) {
            String vehicleId = "AMB-" + BackendServer.randomHex(3).toUpperCase();
            vehicle = new JSONObject().put("id", vehicleId).put("teamId", team.getString("id")).put("active", true)
                .put("username", "amb-" + plateKey(plate).toLowerCase());
            vehicles.put(vehicleId, vehicle.put("plate", plate));
            answer = vehicleView(vehicle).put("credential", newCredential(vehicle));
        } else {
            vehicle.put("plate", plate);
            answer = vehicleView(vehicle);
        }
        return answer;
    }

    /** A new temporary password for the vehicle's account (the old one and its sessions end); the QR text holds both. */
    private JSONObject newCredential(JSONObject vehicle) throws JSONException {
        String password = BackendServer.randomHex(5);
        vehicle.put("password", password).put("mustChange", true).put("credentialAt", System.currentTimeMillis());
        String username = vehicle.getString("username");
        return new JSONObject().put("username", username).put("password", password).put("plate", vehicle.getString("plate"))
            .put("qr", new JSONObject().put("type", "onehealth-vehicle").put("username", username).put("password", password).toString());
    }

    private JSONObject resetPassword(Call call) throws JSONException {
        JSONObject team = team(call);
        JSONObject vehicle = vehicles.get(call.param("id"));
        if (vehicle == null || !vehicle.getString("teamId").equals(team.getString("id"))) throw new ApiError(404, "Ambulance not found.");
        return new JSONObject().put("credential", newCredential(vehicle));
    }

    JSONObject currentAssignment(String vehicleId) {
        for (JSONObject assignment : assignments) {
            if (assignment.optString("vehicleId").equals(vehicleId) && "ASSIGNED".equals(assignment.optString("status"))) return assignment;
        }
        return null;
    }

    void endAssignment(String requestId, String status, String reason) throws JSONException {
        for (JSONObject assignment : assignments) {
            if (assignment.optString("requestId").equals(requestId) && "ASSIGNED".equals(assignment.optString("status"))) {
                assignment.put("status", status).put("ended_at", System.currentTimeMillis()).put("reason", reason);
            }
        }
    }

    private JSONObject assign(Call call) throws JSONException {
        JSONObject team = team(call);
        JSONObject request = own(call);
        JSONObject vehicle = vehicles.get(call.body.optString("vehicleId"));
        if (vehicle == null || !vehicle.getString("teamId").equals(team.getString("id"))) throw new ApiError(404, "Ambulance not found.");
        if (!vehicle.getBoolean("active")) throw new ApiError(409, "This ambulance is turned off.");
        if (currentAssignment(vehicle.getString("id")) != null) throw new ApiError(409, "This ambulance is on another request.");
        boolean assigned = !request.isNull("assignedAmbulance");
        String reason = call.body.optString("reason").trim();
        if (assigned && !call.body.optBoolean("reassign")) throw new ApiError(409, "An ambulance is already assigned: reassign it with a reason.");
        if (assigned && reason.isEmpty()) throw new ApiError(422, "Give the reason for the reassignment.");
        endAssignment(request.getString("id"), "RELEASED", reason);
        JSONObject assignment = new JSONObject().put("id", "ASG-" + BackendServer.randomHex(4).toUpperCase())
            .put("vehicleId", vehicle.getString("id")).put("requestId", request.getString("id")).put("status", "ASSIGNED")
            .put("assigned_at", System.currentTimeMillis()).put("plate_snapshot", vehicle.getString("plate")).put("reason", reason);
        assignments.add(assignment);
        request.put("assignedAmbulance", new JSONObject().put("vehicleId", vehicle.getString("id")).put("plate", vehicle.getString("plate"))
            .put("assignmentId", assignment.getString("id")));
        return view(request);
    }

    // ---- team applications (by members)

    private JSONObject apply(Call call) throws JSONException {
        AccountService.Member member = server.accounts.member(call);
        JSONObject body = call.body;
        for (String field : List.of("organizationName", "registrationNumber", "branchName", "branchAddress", "contactPerson", "contactPhone", "username", "password")) {
            if (body.optString(field).isBlank()) throw new ApiError(422, "Fill in " + field + ".");
        }
        if (body.optString("password").length() < 8) throw new ApiError(422, "The password needs at least 8 characters.");
        JSONObject application = EmergencyService.copy(body).put("id", "APP-" + BackendServer.randomHex(3).toUpperCase())
            .put("member_id", member.id).put("status", "Pending Verification").put("created", System.currentTimeMillis());
        applicationPasswords.put(application.getString("id"), (String) application.remove("password"));
        applications.add(application);
        return EmergencyService.copy(application);
    }

    private JSONObject myApplications(Call call) throws JSONException {
        AccountService.Member member = server.accounts.member(call);
        JSONArray items = new JSONArray();
        for (JSONObject application : applications) {
            if (member.id.equals(application.optString("member_id"))) items.put(EmergencyService.copy(application));
        }
        return new JSONObject().put("items", items);
    }
}
