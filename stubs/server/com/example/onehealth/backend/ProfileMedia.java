/*
 * Part of the stand-in for the OneHealth backend (see BackendServer): the member's profile photo
 * (/api/device/profile/photo: POST {image} keeps the JPEG, base64, on the account for the run; GET answers it)
 * and the ID card read (/api/profile/id-card/read). The real server reads the card with OCR. This stand-in
 * does not recognise printed letters in pixels: it reads the text that the uploaded image file carries
 * (a JPEG comment, a PNG text chunk, or any other "Label: value" lines stored as text in the file) and takes
 * the card's fields from those lines, with a confidence that is the share of the fields it found.
 */
package com.example.onehealth.backend;

import com.example.onehealth.backend.BackendServer.ApiError;
import com.example.onehealth.backend.BackendServer.Call;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileMedia {
    /** The card's fields and the labels each may stand under on a card. */
    private static final Map<String, String> LABELS = new LinkedHashMap<>();

    static {
        LABELS.put("fullName", "full name|name");
        LABELS.put("fatherName", "father'?s? name|father");
        LABELS.put("dob", "date of birth|birth date|dob");
        LABELS.put("gender", "gender|sex");
        LABELS.put("bloodGroup", "blood group|blood type|blood");
        LABELS.put("phone", "phone|mobile");
        LABELS.put("identityNumber", "identity number|id number|id no|nrc");
        LABELS.put("address", "address");
    }

    /** member id -> photo (base64 JPEG) */
    private final Map<String, String> photos = new HashMap<>();

    ProfileMedia(BackendServer server) {
        server.route("GET", "/api/device/profile/photo", call -> photo(server.accounts.member(call)))
            .route("POST", "/api/device/profile/photo", call -> savePhoto(server.accounts.member(call), call))
            .route("POST", "/api/profile/id-card/read", call -> {
                server.accounts.member(call);
                return readIdCard(call);
            });
    }

    /** The member's photo as the app sent it (base64), or "" when none was sent. */
    private JSONObject photo(AccountService.Member member) throws JSONException {
        return new JSONObject().put("image", photos.getOrDefault(member.id, ""));
    }

    private JSONObject savePhoto(AccountService.Member member, Call call) throws JSONException {
        byte[] image = decode(call.body.optString("image"));
        photos.put(member.id, Base64.getEncoder().encodeToString(image));
        return new JSONObject().put("saved", true).put("bytes", image.length);
    }

    private JSONObject readIdCard(Call call) throws JSONException {
        if (!call.body.optBoolean("consent")) throw new ApiError(400, "Consent is required to read an ID card.");
        String mime = call.body.optString("mime");
        if (!mime.equals("image/jpeg") && !mime.equals("image/png")) throw new ApiError(415, "Upload a JPEG or PNG image.");
        byte[] image = decode(call.body.optString("base64"));
        // A JPEG comment segment (FF FE) starts with its two length bytes, which are no part of its text.
        for (int i = 0; mime.equals("image/jpeg") && i + 3 < image.length; i++) {
            if (image[i] == (byte) 0xFF && image[i + 1] == (byte) 0xFE) image[i + 2] = image[i + 3] = 0;
        }
        // Control bytes end a line, so text stored between binary parts reads as lines of its own.
        String text = new String(image, StandardCharsets.UTF_8)
            .replaceAll("[\\x00-\\x08\\x0B-\\x1F\\x7F\\uFFFD]", "\n");
        JSONObject fields = new JSONObject();
        JSONArray warnings = new JSONArray();
        int found = 0;
        for (Map.Entry<String, String> field : LABELS.entrySet()) {
            Matcher line = Pattern.compile("(?im)^[ \\t]*(?:" + field.getValue() + ")[ \\t]*[:：][ \\t]*(\\S[^\\n]*?)[ \\t]*$").matcher(text);
            String value = line.find() ? line.group(1) : "";
            if (!value.isEmpty()) found++;
            fields.put(field.getKey(), value);
        }
        if (found == 0) throw new ApiError(422, "No ID card text could be read from this image. Take a clearer photo.");
        fields.put("dob", isoDate(fields.getString("dob")));
        String blood = fields.getString("bloodGroup").toUpperCase().replace(" ", "");
        fields.put("bloodGroup", blood);
        if (!blood.isEmpty() && !blood.matches("(A|B|AB|O)[+\\-−]")) warnings.put("Blood group " + blood + " has no Rh (+/-).");
        if (found < LABELS.size()) warnings.put("Some fields could not be read. Check them before applying.");
        fields.put("confidence", found / (double) LABELS.size()).put("warnings", warnings);
        return new JSONObject().put("fields", fields);
    }

    /** A date written day/month/year (or already year-month-day) as yyyy-MM-dd; other text as it is. */
    private static String isoDate(String date) {
        Matcher dmy = Pattern.compile("(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4})").matcher(date);
        if (dmy.matches()) return String.format("%s-%02d-%02d", dmy.group(3), Integer.parseInt(dmy.group(2)), Integer.parseInt(dmy.group(1)));
        return date;
    }

    private static byte[] decode(String base64) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            if (bytes.length > 0) return bytes;
        } catch (IllegalArgumentException bad) {
            // answered below
        }
        throw new ApiError(400, "The image is missing or is not base64.");
    }
}
