/*
 * Part of the stand-in for the OneHealth backend (see BackendServer): the regional home banners the app's
 * dashboard shows. GET /api/content/regional-home-banners answers the playlist (items of every region, with
 * the fields RegionalBannerPlaylistStore reads, and each region's greeting setting); each item's image_url is
 * /api/content/banner-images/{id}, served as PNG. The backend's content team publishes banners; here a test or
 * the start command does it with publish(...) and showGreeting(...). Kept in memory for one run.
 */
package com.example.onehealth.backend;

import com.example.onehealth.backend.BackendServer.ApiError;
import com.example.onehealth.backend.BackendServer.Call;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContentBanners {
    private final BackendServer server;
    private final List<JSONObject> items = new ArrayList<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    /** region code -> show the greeting instead of the banner caption */
    private final Map<String, Boolean> greetings = new LinkedHashMap<>();

    ContentBanners(BackendServer server) {
        this.server = server;
        server.route("GET", "/api/content/regional-home-banners", call -> playlist());
        server.route("GET", "/api/content/banner-images/{id}", this::image);
    }

    /** Publishes a visible banner for a region code (e.g. MANDALAY), shown for 10 s in sortOrder; returns its id. */
    public String publish(String region, String title, String description, byte[] png, int sortOrder) throws JSONException {
        synchronized (server) {
            String id = "BNR-" + BackendServer.randomHex(4);
            images.put(id, png);
            items.add(new JSONObject()
                .put("id", id)
                .put("region", region)
                .put("image_url", "/api/content/banner-images/" + id)
                .put("updated_at", String.valueOf(System.currentTimeMillis()))
                .put("is_visible", 1)
                .put("start_datetime", JSONObject.NULL)
                .put("end_datetime", JSONObject.NULL)
                .put("display_duration_seconds", 10)
                .put("sort_order", sortOrder)
                .put("title", title)
                .put("description", description));
            return id;
        }
    }

    /** Whether the region's dashboard greets the member by name (the default) or shows the banner's caption. */
    public void showGreeting(String region, boolean show) {
        synchronized (server) {
            greetings.put(region, show);
        }
    }

    private JSONObject playlist() throws JSONException {
        JSONArray settings = new JSONArray();
        for (Map.Entry<String, Boolean> greeting : greetings.entrySet()) {
            settings.put(new JSONObject().put("region", greeting.getKey()).put("show_greeting", greeting.getValue() ? 1 : 0));
        }
        return new JSONObject().put("items", new JSONArray(items)).put("region_settings", settings);
    }

    private JSONObject image(Call call) {
        byte[] png = images.get(call.param("id"));
        if (png == null) throw new ApiError(404, "No banner image " + call.param("id"));
        call.bytes = png;
        call.headers.put("Content-Type", "image/png");
        return new JSONObject();
    }
}
