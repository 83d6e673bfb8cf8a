/*
 * Part of the stand-in for the OneHealth backend (see BackendServer): blood donation. Members register as
 * donors (/api/blood/profile), pause, leave or rejoin the program, share their location and record walk-in
 * donations. The requester forms that DeviceRecords keeps (type requester) are the blood requests: their
 * owner tracks and cancels them (with a reason), donors of the same blood group see the open ones nearby,
 * accept them (the first as primary, later ones standing by), report the donation within 500 m of the
 * hospital, and the requester confirms it, which counts toward the donor's levels and certificates.
 * GET /api/care/blood-records lists the member's forms; GET /api/directory serves the hospital master
 * (the townships of the app's bundled list and the hospitals a test adds with addHospital).
 */
package com.example.onehealth.backend;

import com.example.onehealth.backend.BackendServer.ApiError;
import com.example.onehealth.backend.BackendServer.Call;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BloodService {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long DONATION_GAP = 90 * DAY;
    private static final List<String> GROUPS = List.of("A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-");

    private final BackendServer server;
    private final DeviceRecords records;
    /** member id -> donor profile */
    private final Map<String, JSONObject> donors = new HashMap<>();
    /** member id -> donation history (walk-ins and confirmed donations) */
    private final Map<String, JSONArray> histories = new HashMap<>();
    private final Map<String, JSONObject> offers = new LinkedHashMap<>();
    final List<JSONObject> hospitals = new ArrayList<>();

    BloodService(BackendServer server, DeviceRecords records) {
        this.server = server;
        this.records = records;
        server.route("GET", "/api/blood/profile", call -> profile(server.accounts.member(call)))
            .route("POST", "/api/blood/profile", this::register)
            .route("POST", "/api/blood/program", this::program)
            .route("POST", "/api/blood/location", this::location)
            .route("POST", "/api/blood/walk-ins", this::walkIn)
            .route("GET", "/api/blood/requests", this::requests)
            .route("GET", "/api/blood/requests/{id}", call -> detail(ownRequest(call)))
            .route("POST", "/api/blood/requests/{id}/cancel", this::cancel)
            .route("POST", "/api/blood/requests/{id}/offers/{offer}/confirm", this::confirm)
            .route("GET", "/api/blood/nearby-requests", this::nearby)
            .route("POST", "/api/blood/nearby-requests/{id}/accept", this::accept)
            .route("GET", "/api/blood/offers", this::offerList)
            .route("GET", "/api/blood/offers/{id}", call -> ownOffer(call))
            .route("POST", "/api/blood/offers/{id}/status", this::status)
            .route("POST", "/api/blood/offers/{id}/check-in", call -> report(call, "Checked in"))
            .route("POST", "/api/blood/offers/{id}/complete", call -> report(call, "Donation Reported"))
            .route("GET", "/api/care/blood-records", this::bloodRecords)
            .route("GET", "/api/directory", call -> directory());
    }

    // ---- for tests

    /** Adds a hospital to the hospital master that GET /api/directory serves. */
    public void addHospital(String code, String name, String region, String township, double lat, double lng) throws JSONException {
        synchronized (server) {
            hospitals.add(new JSONObject().put("hospital_code", code).put("hospital_name_en", name).put("hospital_name_mm", "")
                .put("state_region", region).put("township", township).put("latitude", String.valueOf(lat)).put("longitude", String.valueOf(lng)));
        }
    }

    // ---- donors

    private static String group(String raw) {
        return raw.replace('\u2212', '-').trim();
    }

    private JSONArray history(String member) {
        return histories.computeIfAbsent(member, key -> new JSONArray());
    }

    private JSONObject donor(AccountService.Member member) {
        JSONObject donor = donors.get(member.id);
        if (donor == null) throw new ApiError(403, "Register as a blood donor first.");
        return donor;
    }

    private static void checkVersion(JSONObject body, JSONObject record) {
        if (body.optInt("version", -1) != record.optInt("version")) throw new ApiError(409, "This record changed on the server. Reload and try again.");
    }

    /** The donor's profile with the counts, level and certificates its history gives. */
    private JSONObject profile(AccountService.Member member) throws JSONException {
        JSONObject donor = donors.get(member.id);
        JSONArray history = history(member.id);
        if (donor == null) return new JSONObject().put("registered", false).put("history", history);
        List<JSONObject> done = new ArrayList<>();
        for (int i = 0; i < history.length(); i++) if (history.getJSONObject(i).optString("status").equals("Completed")) done.add(history.getJSONObject(i));
        int total = done.size();
        JSONArray certificates = new JSONArray();
        int[] thresholds = {5, 10, 20, 50};
        String[] levels = {"Brown", "Silver", "Gold", "Honor Donor"};
        String level = "New Donor";
        int target = 5;
        for (int i = 0; i < thresholds.length; i++) {
            if (total < thresholds[i]) { target = thresholds[i]; break; }
            level = levels[i];
            target = 50;
            certificates.put(new JSONObject().put("id", "CERT-L" + thresholds[i] + "-" + donor.getString("donorId")).put("level", levels[i])
                .put("threshold", thresholds[i]).put("issued", done.get(thresholds[i] - 1).getLong("created")));
        }
        long next = donor.getLong("next_eligible");
        return new JSONObject(donor.toString())
            .put("eligibility", next <= System.currentTimeMillis() ? "Eligible" : "Not yet eligible")
            .put("totalDonations", total).put("currentLevel", level).put("nextLevelTarget", target)
            .put("progress", Math.min(total, target)).put("history", history).put("certificates", certificates);
    }

    private JSONObject register(Call call) throws JSONException {
        AccountService.Member member = server.accounts.member(call);
        JSONObject body = call.body;
        String group = group(body.optString("bloodGroup"));
        if (!GROUPS.contains(group)) throw new ApiError(422, "Choose a blood group.");
        int age = body.optInt("age");
        if (age < 18 || age > 120) throw new ApiError(422, "Blood donors must be 18 or older.");
        double weight = body.optDouble("weightKg", 0);
        if (weight < 40 || weight > 250) throw new ApiError(422, "Enter a weight between 40 and 250 kg.");
        if (!body.optBoolean("consent")) throw new ApiError(422, "Consent is required to register as a donor.");
        JSONObject donor = donors.get(member.id);
        if (donor != null) checkVersion(body, donor);
        else donor = new JSONObject().put("donorId", String.format("DNR-%05d", donors.size() + 1)).put("registeredAt", System.currentTimeMillis())
            .put("program_status", "Active").put("version", 0).put("profileDetails", new JSONObject().put("name", member.name));
        long last = body.optLong("lastDonation");
        JSONObject details = body.optJSONObject("profile");
        if (details != null) donor.put("profileDetails", new JSONObject(details.toString()).put("name", details.optString("name", member.name)));
        donor.getJSONObject("profileDetails").put("weight", weight).put("weightUnit", body.optString("weightUnit", "kg"));
        donor.put("registered", true).put("blood_group", group).put("age", age).put("available", body.optBoolean("available", true) ? 1 : 0)
            .put("last_donation", last).put("next_eligible", Math.max(System.currentTimeMillis(), last > 0 ? last + DONATION_GAP : 0))
            .put("version", donor.getInt("version") + 1);
        donors.put(member.id, donor);
        return profile(member);
    }

    private JSONObject program(Call call) throws JSONException {
        AccountService.Member member = server.accounts.member(call);
        JSONObject donor = donor(member);
        checkVersion(call.body, donor);
        switch (call.body.optString("action")) {
            case "leave" -> donor.put("program_status", "Left").put("available", 0);
            case "pause" -> donor.put("available", 0);
            case "resume", "rejoin" -> donor.put("program_status", "Active").put("available", 1);
            default -> throw new ApiError(422, "Unknown action.");
        }
        donor.put("version", donor.getInt("version") + 1);
        return profile(member);
    }

    private JSONObject location(Call call) throws JSONException {
        JSONObject donor = donor(server.accounts.member(call));
        if (!call.body.optBoolean("consent")) throw new ApiError(422, "Consent is required to share your location.");
        donor.put("lat", call.body.getDouble("lat")).put("lng", call.body.getDouble("lng"));
        return new JSONObject().put("saved", true);
    }

    private JSONObject walkIn(Call call) throws JSONException {
        AccountService.Member member = server.accounts.member(call);
        String name = call.body.optString("hospitalName").trim();
        if (name.isEmpty()) throw new ApiError(422, "Name the hospital or blood bank.");
        String client = call.body.optString("clientRequestId");
        JSONArray history = history(member.id);
        for (int i = 0; i < history.length(); i++) {
            if (!client.isEmpty() && client.equals(history.getJSONObject(i).optString("clientRequestId"))) return history.getJSONObject(i);
        }
        String id = String.format("WLK-%05d", history.length() + 1);
        JSONObject row = new JSONObject().put("id", id).put("clientRequestId", client).put("hospital_name", name)
            .put("hospital_code", call.body.optString("hospitalCode")).put("donation_type", call.body.optString("donationType"))
            .put("occasion", call.body.optString("occasion")).put("notes", call.body.optString("notes"))
            .put("status", "Pending Verification").put("reference", id).put("created", System.currentTimeMillis()).put("sourceType", "Walk-in Donation");
        history.put(row);
        return row;
    }

    // ---- requests (the requester forms of DeviceRecords)

    private JSONObject request(String id) throws JSONException {
        for (JSONObject record : records.all()) if (record.getString("id").equals(id) && record.getString("type").equals("requester")) return record;
        throw new ApiError(404, "No blood request " + id + ".");
    }

    private JSONObject ownRequest(Call call) throws JSONException {
        JSONObject record = request(call.param("id"));
        if (!record.getString("owner").equals(server.accounts.member(call).id)) throw new ApiError(404, "No blood request " + call.param("id") + ".");
        return record;
    }

    private List<JSONObject> offersOf(String requestId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject offer : offers.values()) if (offer.getString("requestId").equals(requestId)) out.add(offer);
        return out;
    }

    private JSONObject hospitalOf(String code) throws JSONException {
        for (JSONObject hospital : hospitals) if (hospital.getString("hospital_code").equals(code)) return hospital;
        return null;
    }

    private JSONObject detail(JSONObject record) throws JSONException {
        JSONObject form = record.getJSONObject("payload");
        return new JSONObject().put("id", record.getString("id")).put("status", record.getString("status"))
            .put("version", record.optInt("version")).put("created", record.getLong("created"))
            .put("patient", form.optString("patient")).put("bloodGroup", group(form.optString("bloodGroup")))
            .put("units", form.optInt("units", 1)).put("component", form.optString("component", "Whole blood"))
            .put("urgent", form.optBoolean("urgent")).put("hospitalName", form.optString("hospitalName"))
            .put("hospitalCode", form.optString("hospitalCode")).put("offers", new JSONArray(offersOf(record.getString("id"))));
    }

    private JSONObject requests(Call call) throws JSONException {
        String member = server.accounts.member(call).id;
        JSONArray items = new JSONArray();
        for (JSONObject record : records.all()) {
            if (record.getString("type").equals("requester") && record.getString("owner").equals(member)) items.put(detail(record));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject cancel(Call call) throws JSONException {
        JSONObject record = ownRequest(call);
        checkVersion(call.body, record);
        if (call.body.optString("reason").isBlank()) throw new ApiError(422, "Give a reason for cancelling.");
        if (!List.of("Received", "Matched").contains(record.getString("status"))) throw new ApiError(409, "This request can no longer be cancelled.");
        record.put("status", "Cancelled").put("reason", call.body.getString("reason")).put("version", record.optInt("version") + 1);
        for (JSONObject offer : offersOf(record.getString("id"))) offer.put("status", "Request cancelled").put("version", offer.getInt("version") + 1);
        return detail(record);
    }

    private JSONObject confirm(Call call) throws JSONException {
        JSONObject record = ownRequest(call);
        JSONObject offer = offers.get(call.param("offer"));
        if (offer == null || !offer.getString("requestId").equals(record.getString("id"))) throw new ApiError(404, "No such donor offer.");
        checkVersion(call.body, offer);
        if (!offer.getString("status").equals("Donation Reported")) throw new ApiError(409, "The donor has not reported this donation yet.");
        long now = System.currentTimeMillis();
        offer.put("status", "Completed").put("version", offer.getInt("version") + 1);
        record.put("status", "Completed").put("version", record.optInt("version") + 1);
        String donorMember = offer.getString("member");
        history(donorMember).put(new JSONObject().put("id", offer.getString("id")).put("requestId", record.getString("id"))
            .put("hospital_name", offer.getString("hospitalName")).put("requester", record.getJSONObject("payload").optString("patient"))
            .put("created", now).put("status", "Completed").put("sourceType", "Blood Request").put("certificateId", "CERT-" + offer.getString("id")));
        donors.get(donorMember).put("last_donation", now).put("next_eligible", now + DONATION_GAP);
        server.feedback.completed(record.getString("owner"), "blood", record.getString("id"), "Blood Request");
        return detail(record);
    }

    // ---- donors' side: nearby requests and offers

    private JSONObject nearby(Call call) throws JSONException {
        AccountService.Member member = server.accounts.member(call);
        JSONObject donor = donor(member);
        JSONArray items = new JSONArray();
        boolean active = donor.getInt("available") == 1 && donor.getString("program_status").equals("Active");
        for (JSONObject record : active ? records.all() : List.<JSONObject>of()) {
            JSONObject form = record.getJSONObject("payload");
            if (!record.getString("type").equals("requester") || record.getString("owner").equals(member.id)
                || !List.of("Received", "Matched").contains(record.getString("status"))
                || !group(form.optString("bloodGroup")).equals(donor.getString("blood_group"))) continue;
            boolean accepted = false;
            for (JSONObject offer : offersOf(record.getString("id"))) accepted |= offer.getString("member").equals(member.id);
            JSONObject row = new JSONObject().put("requestId", record.getString("id")).put("bloodGroup", donor.getString("blood_group"))
                .put("units", form.optInt("units", 1)).put("urgent", form.optBoolean("urgent")).put("hospitalName", form.optString("hospitalName"))
                .put("accepted", accepted);
            JSONObject hospital = hospitalOf(form.optString("hospitalCode"));
            if (hospital != null && donor.has("lat")) row.put("distanceKm", CareFacilities.distanceKm(donor.getDouble("lat"), donor.getDouble("lng"),
                Double.parseDouble(hospital.getString("latitude")), Double.parseDouble(hospital.getString("longitude"))));
            items.put(row);
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject accept(Call call) throws JSONException {
        AccountService.Member member = server.accounts.member(call);
        JSONObject donor = donor(member);
        JSONObject record = request(call.param("id"));
        if (record.getString("owner").equals(member.id)) throw new ApiError(409, "You cannot accept your own request.");
        if (!List.of("Received", "Matched").contains(record.getString("status"))) throw new ApiError(409, "This request is no longer open.");
        boolean primary = true;
        for (JSONObject offer : offersOf(record.getString("id"))) {
            if (offer.getString("member").equals(member.id)) return offer;
            if (offer.getString("role").equals("Primary") && !offer.getString("status").equals("Cancelled")) primary = false;
        }
        String id = String.format("OFR-%05d", offers.size() + 1);
        JSONObject form = record.getJSONObject("payload");
        JSONObject offer = new JSONObject().put("id", id).put("requestId", record.getString("id")).put("member", member.id)
            .put("donorName", member.name).put("donorId", donor.getString("donorId")).put("role", primary ? "Primary" : "Standby")
            .put("status", "Accepted").put("version", 1).put("hospitalName", form.optString("hospitalName"))
            .put("hospitalCode", form.optString("hospitalCode")).put("bloodGroup", donor.getString("blood_group"));
        offers.put(id, offer);
        record.put("status", "Matched").put("version", record.optInt("version") + 1);
        return offer;
    }

    private JSONObject ownOffer(Call call) throws JSONException {
        JSONObject offer = offers.get(call.param("id"));
        if (offer == null || !offer.getString("member").equals(server.accounts.member(call).id)) throw new ApiError(404, "No such offer.");
        return offer;
    }

    private JSONObject offerList(Call call) throws JSONException {
        String member = server.accounts.member(call).id;
        JSONArray items = new JSONArray();
        for (JSONObject offer : offers.values()) if (offer.getString("member").equals(member)) items.put(offer);
        return new JSONObject().put("items", items);
    }

    private JSONObject status(Call call) throws JSONException {
        JSONObject offer = ownOffer(call);
        checkVersion(call.body, offer);
        String status = call.body.optString("status");
        if (!List.of("On the way", "Cancelled").contains(status)) throw new ApiError(422, "Unknown status.");
        if (status.equals("Cancelled") && call.body.optString("reason").isBlank()) throw new ApiError(422, "Give a reason for withdrawing.");
        offer.put("status", status).put("version", offer.getInt("version") + 1);
        return offer;
    }

    /** Check-in and the donor's report: both only within 500 m of the hospital, where its place is known. */
    private JSONObject report(Call call, String status) throws JSONException {
        JSONObject offer = ownOffer(call);
        checkVersion(call.body, offer);
        if (!List.of("Accepted", "On the way", "Checked in").contains(offer.getString("status"))) throw new ApiError(409, "This offer is " + offer.getString("status") + ".");
        JSONObject hospital = hospitalOf(offer.getString("hospitalCode"));
        if (hospital != null && CareFacilities.distanceKm(call.body.getDouble("lat"), call.body.getDouble("lng"), Double.parseDouble(hospital.getString("latitude")),
            Double.parseDouble(hospital.getString("longitude"))) > 0.5) throw new ApiError(422, "You must be within 500 m of the hospital.");
        offer.put("status", status).put("version", offer.getInt("version") + 1);
        return offer;
    }

    // ---- the member's blood forms, and the hospital master

    private JSONObject bloodRecords(Call call) throws JSONException {
        String member = server.accounts.member(call).id;
        JSONArray items = new JSONArray();
        for (JSONObject record : records.all()) {
            if (record.getString("owner").equals(member)) items.put(new JSONObject().put("id", record.getString("id"))
                .put("type", record.getString("type")).put("status", record.getString("status")));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject directory() throws Exception {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null && !new File(dir, "src/main/assets/townships.json").isFile()) dir = dir.getParentFile();
        if (dir == null) throw new ApiError(503, "The township list is not available.");
        JSONArray bundled = new JSONArray(Files.readString(new File(dir, "src/main/assets/townships.json").toPath(), StandardCharsets.UTF_8).replace("\uFEFF", ""));
        JSONArray townships = new JSONArray();
        for (int i = 0; i < bundled.length(); i++) {
            JSONObject t = bundled.getJSONObject(i);
            townships.put(new JSONObject().put("township_code", t.getString("id")).put("township_name", t.getString("name")).put("state_region", t.getString("region")));
        }
        return new JSONObject().put("townships", townships).put("hospitals", new JSONArray(hospitals));
    }
}
