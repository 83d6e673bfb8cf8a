/*
 * Part of the stand-in for the OneHealth backend (see BackendServer): /api/device/records, where the app's
 * request queue sends a saved blood-request (requester) or donor form with the member's consent. The form is
 * kept for the run and answered with its receipt id and status; sending the same clientRequestId again
 * answers the same receipt, so a retried sync makes no second record.
 */
package com.example.onehealth.backend;

import com.example.onehealth.backend.BackendServer.ApiError;
import com.example.onehealth.backend.BackendServer.Call;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceRecords {
    /** owner|clientRequestId -> stored record */
    private final Map<String, JSONObject> records = new LinkedHashMap<>();

    DeviceRecords(BackendServer server) {
        server.route("POST", "/api/device/records", call -> save(server.accounts.session(call), call));
    }

    /** The stored forms, each with its owner: BloodService tracks the requester forms as blood requests. */
    Collection<JSONObject> all() {
        return records.values();
    }

    private JSONObject save(AccountService.Session session, Call call) throws JSONException {
        String type = call.body.optString("type");
        if (!type.equals("requester") && !type.equals("donor")) throw new ApiError(422, "type must be requester or donor.");
        if (!call.body.optBoolean("consent")) throw new ApiError(422, "Consent is required to send this form.");
        JSONObject payload = call.body.optJSONObject("payload");
        if (payload == null) throw new ApiError(422, "The form (payload) is missing.");
        String owner = session.memberId != null ? session.memberId : "device:" + session.deviceId;
        String clientId = call.body.optString("clientRequestId").trim();
        String key = owner + "|" + (clientId.isEmpty() ? BackendServer.randomHex(8) : clientId);
        JSONObject record = records.get(key);
        if (record == null) {
            record = new JSONObject()
                .put("id", String.format("REC-%06d", records.size() + 1))
                .put("status", "Received")
                .put("type", type)
                .put("created", System.currentTimeMillis())
                .put("owner", owner)
                .put("payload", payload);
            records.put(key, record);
        }
        return new JSONObject()
            .put("id", record.getString("id"))
            .put("status", record.getString("status"))
            .put("type", record.getString("type"))
            .put("created", record.getLong("created"));
    }
}
