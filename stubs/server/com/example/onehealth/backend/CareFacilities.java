/*
 * Part of the stand-in for the OneHealth backend (see BackendServer): health facilities. GET /api/care/nearby
 * answers the registered branches that offer a service, nearest first, with their distance from the given point;
 * /api/device/hospital/... holds doctors' sessions and the member's hospital bookings (book, list, cancel with a
 * reason); /api/laboratory/... holds laboratories, tests, lab bookings (at the laboratory or a home sample) and the
 * member's lab result documents, which the server reads (text documents; other kinds are kept for a person to
 * read) on upload and again on reprocess. The backend's operators register branches, sessions, laboratories and
 * tests; here a test or the start command does it with the public methods. Kept in memory for one run.
 */
package com.example.onehealth.backend;

import com.example.onehealth.backend.BackendServer.ApiError;
import com.example.onehealth.backend.BackendServer.Call;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CareFacilities {
    /** Branches farther than this from the member are not "nearby". */
    public static final double NEARBY_KM = 50;
    private final BackendServer server;
    final List<JSONObject> branches = new ArrayList<>();
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    private final Map<String, byte[]> photos = new LinkedHashMap<>();
    private final List<JSONObject> bookings = new ArrayList<>();
    private final Map<String, JSONObject> laboratories = new LinkedHashMap<>();
    private final Map<String, JSONObject> tests = new LinkedHashMap<>();
    private final List<JSONObject> labBookings = new ArrayList<>();
    private final List<JSONObject> results = new ArrayList<>();

    CareFacilities(BackendServer server) {
        this.server = server;
        server.route("GET", "/api/care/nearby", this::nearby)
            .route("GET", "/api/device/hospital/sessions", this::sessions)
            .route("GET", "/api/device/hospital/doctors/{id}/photo", this::photo)
            .route("GET", "/api/device/hospital/bookings", call -> items(bookings, server.accounts.member(call).id))
            .route("POST", "/api/device/hospital/bookings", this::book)
            .route("POST", "/api/device/hospital/bookings/{id}/cancel", this::cancel)
            .route("GET", "/api/laboratory/tests", this::catalog)
            .route("GET", "/api/laboratory/bookings", call -> items(labBookings, server.accounts.member(call).id))
            .route("POST", "/api/laboratory/bookings", this::bookLab)
            .route("GET", "/api/laboratory/results", call -> items(results, server.accounts.member(call).id))
            .route("POST", "/api/laboratory/results", this::upload)
            .route("POST", "/api/laboratory/results/{id}/reprocess", this::reprocess);
    }

    // ---- for the operators (tests, the start command)

    /**
     * Registers a verified branch of an organization offering a service ("Hospital", "Pharmacy", "Laboratory", ...).
     * Returns its record, on which the operator may add a hospital's type ("Hospital", "Clinic"), hours, services
     * and whether it is open now.
     */
    public JSONObject addBranch(String organization, String name, String service, double lat, double lng, String address, String phone) throws JSONException {
        synchronized (server) {
            JSONObject branch = new JSONObject().put("id", "BR-" + BackendServer.randomHex(4)).put("organization_name", organization)
                .put("name", name).put("service", service).put("lat", lat).put("lng", lng).put("address", address)
                .put("contactPhone", phone).put("verified", true);
            branches.add(branch);
            return branch;
        }
    }

    /** Opens a doctor's session for booking: a date (yyyy-MM-dd), a time and the number of places; photo may be null. */
    public String addSession(String hospital, String department, String doctor, String date, String time, int slots, byte[] photo) throws JSONException {
        synchronized (server) {
            String id = "HS-" + BackendServer.randomHex(4);
            JSONObject session = new JSONObject().put("id", id).put("hospital", hospital).put("department", department)
                .put("doctor", doctor).put("date", date).put("time", time).put("slots", slots);
            if (photo != null) {
                photos.put(id, photo);
                session.put("photo", "/api/device/hospital/doctors/" + id + "/photo");
            }
            sessions.put(id, session);
            return id;
        }
    }

    public String addLaboratory(String name, String address, int homeCollectionFee) throws JSONException {
        synchronized (server) {
            String id = "LAB-" + BackendServer.randomHex(4);
            laboratories.put(id, new JSONObject().put("id", id).put("name", name).put("address", address).put("homeCollectionFee", homeCollectionFee));
            return id;
        }
    }

    public String addTest(String name, int price) throws JSONException {
        synchronized (server) {
            String id = "LT-" + BackendServer.randomHex(4);
            tests.put(id, new JSONObject().put("id", id).put("name", name).put("price", price));
            return id;
        }
    }

    // ---- nearby

    private JSONObject nearby(Call call) throws JSONException {
        double lat, lng;
        try {
            lat = Double.parseDouble(call.query("lat"));
            lng = Double.parseDouble(call.query("lng"));
        } catch (NumberFormatException bad) {
            throw new ApiError(400, "lat and lng are required.");
        }
        String service = call.query("service");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject branch : branches) {
            if (!service.isEmpty() && !branch.getString("service").equalsIgnoreCase(service)) continue;
            double km = distanceKm(lat, lng, branch.getDouble("lat"), branch.getDouble("lng"));
            if (km <= NEARBY_KM) found.add(new JSONObject(branch.toString()).put("distanceKm", Math.round(km * 100) / 100.0));
        }
        found.sort(Comparator.comparingDouble(branch -> branch.optDouble("distanceKm")));
        return new JSONObject().put("items", new JSONArray(found));
    }

    /** Great-circle distance (haversine) in kilometres. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- hospital sessions and bookings

    private JSONObject sessions(Call call) throws JSONException {
        server.accounts.member(call);
        JSONArray open = new JSONArray();
        JSONArray departments = new JSONArray();
        List<String> names = new ArrayList<>();
        for (JSONObject session : sessions.values()) {
            open.put(new JSONObject(session.toString()));
            String department = session.getString("department");
            if (!names.contains(department)) {
                names.add(department);
                departments.put(new JSONObject().put("id", "D" + names.size()).put("name", department));
            }
        }
        return new JSONObject().put("items", open).put("departments", departments);
    }

    private JSONObject photo(Call call) {
        server.accounts.session(call);
        byte[] photo = photos.get(call.param("id"));
        if (photo == null) throw new ApiError(404, "No photo for this doctor.");
        call.bytes = photo;
        call.headers.put("Content-Type", "image/png");
        return null;
    }

    private JSONObject book(Call call) throws JSONException {
        String member = server.accounts.member(call).id;
        String clientId = call.body.optString("clientId");
        JSONObject earlier = byClientId(bookings, member, clientId);
        if (earlier != null) return new JSONObject().put("booking", earlier);
        JSONObject session = sessions.get(call.body.optString("session"));
        if (session == null) throw new ApiError(404, "Choose an open session.");
        String patient = required(call, "patient", "Patient name is required.");
        String phone = required(call, "phone", "Phone number is required.");
        if (session.getInt("slots") <= 0) throw new ApiError(409, "This session is fully booked.");
        session.put("slots", session.getInt("slots") - 1);
        JSONObject booking = new JSONObject().put("id", "HB-" + BackendServer.randomHex(4)).put("code", BackendServer.randomDigits(6))
            .put("member", member).put("clientId", clientId).put("session", session.getString("id"))
            .put("hospital", session.getString("hospital")).put("department", session.getString("department"))
            .put("doctor", session.getString("doctor")).put("date", session.getString("date")).put("time", session.getString("time"))
            .put("patient", patient).put("phone", phone).put("status", "Booked").put("created", System.currentTimeMillis());
        bookings.add(0, booking);
        return new JSONObject().put("booking", new JSONObject(booking.toString()));
    }

    private JSONObject cancel(Call call) throws JSONException {
        String member = server.accounts.member(call).id;
        JSONObject booking = null;
        for (JSONObject candidate : bookings) {
            if (candidate.getString("id").equals(call.param("id")) && candidate.getString("member").equals(member)) booking = candidate;
        }
        if (booking == null) throw new ApiError(404, "No such booking.");
        if (!booking.getString("status").equals("Booked")) throw new ApiError(409, "This booking is already " + booking.getString("status") + ".");
        String reason = required(call, "reason", "A cancellation reason is required.");
        booking.put("status", "Cancelled").put("cancelReason", reason).put("cancelNote", call.body.optString("note"));
        JSONObject session = sessions.get(booking.getString("session"));
        if (session != null) session.put("slots", session.getInt("slots") + 1);
        return new JSONObject().put("booking", new JSONObject(booking.toString()));
    }

    // ---- laboratory

    private JSONObject catalog(Call call) throws JSONException {
        server.accounts.member(call);
        JSONArray slots = new JSONArray();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (int d = 1; d <= 2; d++) {
            String date = day.format(System.currentTimeMillis() + d * 24L * 60 * 60 * 1000);
            for (String time : List.of("08:00", "10:00", "14:00")) slots.put(date + " " + time);
        }
        return new JSONObject().put("tests", new JSONArray(tests.values())).put("labs", new JSONArray(laboratories.values())).put("slots", slots);
    }

    private JSONObject bookLab(Call call) throws JSONException {
        String member = server.accounts.member(call).id;
        String clientId = call.body.optString("clientId");
        JSONObject earlier = byClientId(labBookings, member, clientId);
        if (earlier != null) return new JSONObject().put("booking", earlier);
        JSONArray chosen = call.body.optJSONArray("tests");
        if (chosen == null || chosen.length() == 0) throw new ApiError(400, "Choose at least one test.");
        JSONObject lab = laboratories.get(call.body.optString("laboratory"));
        if (lab == null) throw new ApiError(400, "Choose a laboratory.");
        String slot = required(call, "slot", "Choose a date and time.");
        String patient = required(call, "patient", "Patient name is required.");
        String phone = required(call, "phone", "Phone number is required.");
        boolean home = call.body.optBoolean("homeSample");
        String address = home ? required(call, "address", "Your address is required for home sample collection.") : "";
        JSONArray names = new JSONArray();
        int total = home ? lab.getInt("homeCollectionFee") : 0;
        for (int i = 0; i < chosen.length(); i++) {
            JSONObject test = tests.get(chosen.getString(i));
            if (test == null) throw new ApiError(400, "Unknown test " + chosen.getString(i) + ".");
            names.put(test.getString("name"));
            total += test.getInt("price");
        }
        JSONObject booking = new JSONObject().put("id", "LB-" + BackendServer.randomHex(4)).put("code", BackendServer.randomDigits(6))
            .put("member", member).put("clientId", clientId).put("laboratory", lab.getString("id")).put("laboratoryName", lab.getString("name"))
            .put("tests", chosen).put("testNames", names).put("slot", slot).put("patient", patient).put("phone", phone)
            .put("homeSample", home).put("address", address).put("total", total)
            .put("status", home ? "Collection scheduled" : "Booked").put("created", System.currentTimeMillis());
        labBookings.add(0, booking);
        return new JSONObject().put("booking", new JSONObject(booking.toString()));
    }

    private JSONObject upload(Call call) throws JSONException {
        String member = server.accounts.member(call).id;
        String document = required(call, "document", "Choose a document to upload.");
        JSONObject result = new JSONObject().put("id", "LR-" + BackendServer.randomHex(4)).put("member", member)
            .put("title", call.body.optString("name").isBlank() ? "Lab result" : call.body.optString("name"))
            .put("mime", call.body.optString("mime")).put("document", document).put("reads", 0).put("created", System.currentTimeMillis());
        results.add(0, result);
        return read(result);
    }

    private JSONObject reprocess(Call call) throws JSONException {
        String member = server.accounts.member(call).id;
        for (JSONObject result : results) {
            if (result.getString("id").equals(call.param("id")) && result.getString("member").equals(member)) return read(result);
        }
        throw new ApiError(404, "No such lab result.");
    }

    /** Reads the document: a text document's lines become the summary; other kinds wait for a person. */
    private JSONObject read(JSONObject result) throws JSONException {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(result.getString("document"));
        } catch (IllegalArgumentException bad) {
            throw new ApiError(400, "The document is not valid base64.");
        }
        String warning = "";
        if (result.getString("mime").startsWith("text/")) {
            String text = new String(bytes, StandardCharsets.UTF_8).trim().replaceAll("\\s*\\n\\s*", "; ");
            result.put("summary", text.length() > 300 ? text.substring(0, 300) + "…" : text).put("status", "Read");
        } else {
            warning = "This document could not be read automatically; a laboratory reviewer will read it.";
            result.put("summary", "").put("status", "Waiting for review");
        }
        result.put("warning", warning).put("reads", result.getInt("reads") + 1).put("processed", System.currentTimeMillis());
        JSONObject copy = new JSONObject(result.toString());
        copy.remove("document");
        return new JSONObject().put("result", copy).put("warning", warning);
    }

    // ---- shared

    private JSONObject items(List<JSONObject> list, String member) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject item : list) {
            if (!item.getString("member").equals(member)) continue;
            JSONObject copy = new JSONObject(item.toString());
            copy.remove("document");
            out.put(copy);
        }
        return new JSONObject().put("items", out);
    }

    private static JSONObject byClientId(List<JSONObject> list, String member, String clientId) throws JSONException {
        if (clientId.isBlank()) return null;
        for (JSONObject item : list) {
            if (item.getString("member").equals(member) && item.getString("clientId").equals(clientId)) return new JSONObject(item.toString());
        }
        return null;
    }

    private static String required(Call call, String field, String message) {
        String value = call.body.optString(field).trim();
        if (value.isEmpty()) throw new ApiError(400, message);
        return value;
    }
}
