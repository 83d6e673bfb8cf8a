/*
 * Turns emergency request and hospital JSON into validated map coordinates and shows them in
 * Compose through WebViews that run a Leaflet page built as an HTML string. The parsing helpers
 * feed EmergencyRouteMap, which builds its page once per set of inputs with emergencyRouteHtml and
 * keys the AndroidView on that string, so a changed page creates a fresh WebView and the old one
 * is destroyed in onRelease. LocationPinMap reuses the same page with no origin to show a single
 * pin. LocationPointPicker loads its own page, whose clicks and marker drags come back through the
 * "OneHealth" JavaScript bridge. The Navigate button hands the target to an external app through a
 * Google Maps directions URL.
 */
package com.example.onehealth.emergency

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.onehealth.core.i18n.localLanguage
import org.json.JSONArray
import org.json.JSONObject

/** A point on the map; a remember key, so compared by value. */
internal data class RoutePoint(val lat: Double, val lng: Double)

/**
 * Reads one position from json under the given keys and returns null when json is null, either
 * value is missing, non-finite or out of range, or both are exactly zero; for example lat 16.8
 * with lng 200.0 fails the longitude range and gives null.
 */
internal fun routePoint(
    json: JSONObject?,
    latKey: String = "lat",
    lngKey: String = "lng"
): RoutePoint? {
    if (json == null) return null
    /**
     * The NaN default makes an absent key fail the isFinite check instead of turning into a valid
     * 0.0.
     */
    val lat = json.optDouble(latKey, Double.NaN)
    val lng = json.optDouble(lngKey, Double.NaN)
    // (0, 0) is treated as a missing position.
    return if (
        lat.isFinite() && lng.isFinite() &&
        lat in -90.0..90.0 && lng in -180.0..180.0 &&
        !(lat == 0.0 && lng == 0.0)
    ) RoutePoint(lat, lng) else null
}

/**
 * The latest team position wins when it is valid. Otherwise a hospital route starts from the
 * request's own top-level lat/lng, and an incident route tries assignedTeam's
 * branch_lat/branch_lng and then branchInfo's lat/lng. The trailing elvis belongs to the else
 * branch only, so a hospital route never falls back to branchInfo.
 */
internal fun teamRouteOrigin(request: JSONObject, hospital: Boolean): RoutePoint? {
    return routePoint(request.optJSONObject("latestTeamPosition"))
        ?: if (hospital) routePoint(request)
        else routePoint(request.optJSONObject("assignedTeam"), "branch_lat", "branch_lng")
            ?: routePoint(request.optJSONObject("branchInfo"))
}

/**
 * Hospital records store their position under latitude/longitude rather than lat/lng, with the
 * same validation as routePoint.
 */
internal fun hospitalRoutePoint(hospital: JSONObject): RoutePoint? {
    return routePoint(hospital, "latitude", "longitude")
}

/**
 * Searches the hospital list only when the status is exactly "Arrived at Scene" and a code is
 * selected. Entries that are not objects are skipped, and the first match is returned, or null if
 * none matches. In every other case, including a blank code, it returns the request's
 * destinationHospital, which may itself be null.
 */
internal fun selectedRouteHospital(
    request: JSONObject,
    hospitals: JSONArray,
    selectedCode: String
): JSONObject? =
    if (request.optString("status") == "Arrived at Scene" && selectedCode.isNotBlank()) {
        (0 until hospitals.length()).mapNotNull { hospitals.optJSONObject(it) }
            .find { hospital ->
                hospital.optString("hospital_code").ifBlank {
                    // optString yields an empty string for a missing key, so a record without
                    // hospital_code is matched on code; a record with both blank never matches,
                    // because selectedCode is non-blank here.
                    hospital.optString("code")
                } == selectedCode
            }
    } else {
        request.optJSONObject("destinationHospital")
    }

/**
 * Only a destination is given, so the navigation app chooses the start point; RoutePoint(16.8,
 * 96.1) yields "...&destination=16.8,96.1&travelmode=driving&dir_action=navigate".
 */
internal fun emergencyDirectionsUrl(point: RoutePoint): String =
    "https://www.google.com/maps/dir/?api=1" +
        "&destination=${point.lat},${point.lng}" +
        "&travelmode=driving&dir_action=navigate"

/**
 * Any exception from startActivity, such as ActivityNotFoundException when no app handles the view
 * intent, is caught and shown as a long toast with the caller's error text instead of propagating.
 */
internal fun openEmergencyDirections(
    context: Context,
    point: RoutePoint,
    error: String
) {
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(emergencyDirectionsUrl(point)))
        )
    }.onFailure {
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }
}

/**
 * Shows a title, then either an "unavailable" message when target is null, or a 240dp route
 * preview followed by a Navigate button. A null origin still shows the map and pin, and the page
 * then displays the noOrigin hint instead of requesting a route.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun EmergencyRouteMap(
    origin: RoutePoint?,
    target: RoutePoint?,
    hospital: Boolean
) {
    // All visible text switches to the Burmese strings when the current language code is "my";
    // label() picks between the pair.
    val my = localLanguage.current == "my"
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (hospital) {
                label(my, "Route to selected hospital", "ရွေးထားသော ဆေးရုံသို့ လမ်းကြောင်း")
            } else {
                label(my, "Route to incident location", "မတော်တဆဖြစ်ရာနေရာသို့ လမ်းကြောင်း")
            },
            style = MaterialTheme.typography.titleSmall
        )
        if (target == null) {
            Text(
                label(my, "Location coordinates are unavailable.", "တည်နေရာ အချက်အလက် မရရှိသေးပါ။")
            )
        } else {
            // The page is rebuilt only when origin, target or language change; RoutePoint compares
            // by value, so a recomposition with equal coordinates reuses the same string.
            val html = remember(origin, target, my) {
                emergencyRouteHtml(
                    origin = origin,
                    target = target,
                    loading = label(my, "Loading road route…", "လမ်းကြောင်း ရှာနေသည်…"),
                    failure = label(
                        my,
                        "Road route unavailable. Use Navigate for directions.",
                        "လမ်းကြောင်း မရရှိပါ။ လမ်းညွှန်ခလုတ်မှ ဖွင့်ပါ။"
                    ),
                    noOrigin = label(
                        my,
                        "Update Team GPS to preview a route.",
                        "လမ်းကြောင်းကြည့်ရန် Team GPS ကို အပ်ဒိတ်လုပ်ပါ။"
                    ),
                    targetLabel = label(
                        my,
                        if (hospital) "Selected hospital" else "Incident location",
                        if (hospital) "ရွေးထားသောဆေးရုံ" else "မတော်တဆဖြစ်ရာနေရာ"
                    ),
                    startLabel = label(my, "Route start", "လမ်းကြောင်းအစ")
                )
            }
            // The factory runs once per view and there is no update block, so keying on the HTML
            // is what makes new coordinates or text take effect; a new key releases the old
            // WebView through onRelease and creates a new one.
            key(html) {
                AndroidView(
                    factory = { ctx ->
                        // Leaflet sizes its map from the container at creation time; the view sends
                        // a resize event after each non-empty size change so that it redraws tiles to fit.
                        ResizeAwareWebView(ctx).apply {
                        // Leaflet and the route fetch need JavaScript; file and content access are
                        // off, and mixed content is refused, so only https resources load into the
                        // page.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        webViewClient = BlockNavigationWebViewClient()
                        // The base URL gives the inline page an https origin, from which it loads
                        // Leaflet from unpkg and tiles from OpenStreetMap.
                        loadDataWithBaseURL(
                            "https://onehealth.local/",
                            html,
                            "text/html",
                            "UTF-8",
                            null
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp),
                onRelease = {
                    it.stopLoading()
                    it.destroy()
                }
                )
            }
            // Navigation depends only on target, so it works even when the in-page road route
            // failed or no origin exists.
            Button(
                onClick = {
                    openEmergencyDirections(
                        context,
                        target,
                        label(my, "Unable to open navigation", "လမ်းညွှန်ကို ဖွင့်၍မရပါ။")
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    if (hospital) {
                        label(my, "Navigate to Hospital", "ဆေးရုံသို့ လမ်းညွှန်ဖွင့်ရန်")
                    } else {
                        label(my, "Navigate to Incident", "မတော်တဆဖြစ်ရာသို့ လမ်းညွှန်ဖွင့်ရန်")
                    }
                )
            }
        }
    }
}

private fun label(my: Boolean, en: String, mm: String) = if (my) mm else en

/**
 * Builds the Leaflet page. The first script sets the failure text before leaflet.js loads, so that
 * text stays visible if the library never loads. With a start point, the page draws both markers,
 * shows the loading text and asks the public OSRM server for a driving route, aborting after 15
 * seconds. A route replaces the text with distance and time: 12345 m and 754 s show "12.3 km · 13
 * min". Any HTTP error, non-Ok code, empty route list, abort or thrown error shows the failure
 * text. Labels go in through js() and textContent, so they are never parsed as HTML.
 */
internal fun emergencyRouteHtml(
    origin: RoutePoint?,
    target: RoutePoint,
    loading: String,
    failure: String,
    noOrigin: String,
    targetLabel: String,
    startLabel: String
): String {
    // Quotes a value as a JS string literal that cannot close the script tag.
    fun String.js() = JSONObject.quote(this).replace("<", "\\u003c")
    // A null origin becomes the JavaScript literal null, so if(start) takes the noOrigin branch;
    // otherwise it becomes an array like [16.8,96.1]. The OSRM URL reverses each array into
    // longitude,latitude order.
    val start = origin?.let { "[${it.lat},${it.lng}]" } ?: "null"
    return """
        <!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
        <link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css">
        <style>html,body{height:100%;margin:0;min-height:240px}#map{height:100%;min-height:240px}#info{position:absolute;bottom:12px;left:10px;right:10px;background:white;padding:9px;border-radius:9px;z-index:1000;font:13px sans-serif;color:#123e4a}</style></head>
        <body><div id="map"></div><div id="info"></div><script>
        const info=document.getElementById('info');info.textContent=${failure.js()};
        </script><script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script><script>
        const start=$start,target=[${target.lat},${target.lng}];
        const map=L.map('map').setView(target,14);L.tileLayer('https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19,attribution:'© OpenStreetMap'}).addTo(map);
        const resizeMap=()=>map.invalidateSize({pan:false});window.addEventListener('resize',resizeMap);new ResizeObserver(resizeMap).observe(document.getElementById('map'));setTimeout(resizeMap,250);
        const destinationText=document.createElement('span');destinationText.textContent=${targetLabel.js()};L.marker(target).addTo(map).bindPopup(destinationText);
        if(start){const startText=document.createElement('span');startText.textContent=${startLabel.js()};L.circleMarker(start,{radius:8,color:'#1976d2',fillOpacity:1}).addTo(map).bindPopup(startText);map.fitBounds([start,target],{padding:[30,30]});info.textContent=${loading.js()};
        const controller=new AbortController();const timer=setTimeout(()=>controller.abort(),15000);
        fetch('https://router.project-osrm.org/route/v1/driving/'+start[1]+','+start[0]+';'+target[1]+','+target[0]+'?overview=full&geometries=geojson',{signal:controller.signal})
        .then(r=>{if(!r.ok)throw Error();return r.json()}).then(data=>{if(data.code!=='Ok'||!data.routes.length)throw Error();const route=data.routes[0];const line=L.geoJSON(route.geometry,{style:{color:'#079b83',weight:6}}).addTo(map);map.fitBounds(line.getBounds(),{padding:[30,30]});info.textContent=(route.distance/1000).toFixed(1)+' km · '+Math.ceil(route.duration/60)+' min';})
        .catch(()=>info.textContent=${failure.js()}).finally(()=>clearTimeout(timer));
        }else{info.textContent=${noOrigin.js()};}
        </script></body></html>
    """.trimIndent()
}

/**
 * Shows a placeholder card when point is null; otherwise it shows a single 180dp pin map built
 * from the route page with no origin and empty texts.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun LocationPinMap(point: RoutePoint?) {
    val my = localLanguage.current == "my"
    if (point == null) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    if (my) "တည်နေရာ မရရှိသေးပါ။" else "Location not available yet",
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    if (my) "လက်ရှိတည်နေရာကို အသုံးပြုပါ သို့မဟုတ် ကိုယ်တိုင်ရွေးပါ။"
                    else "Use your current location or select it manually.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Returning here keeps any WebView out of the composition while there is no position.
        return
    }
    // replace changes every occurrence, so both the html/body and #map minimum heights drop from
    // 240px to 180px to match the smaller view.
    val html = remember(point, my) {
        emergencyRouteHtml(
            origin = null,
            target = point,
            loading = "",
            failure = "",
            noOrigin = "",
            targetLabel = if (my) "လက်ရှိတည်နေရာ" else "Current location",
            startLabel = ""
        ).replace("min-height:240px", "min-height:180px")
    }
    key(html) {
        AndroidView(
            factory = { ctx ->
                ResizeAwareWebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    webViewClient = BlockNavigationWebViewClient()
                    loadDataWithBaseURL("https://onehealth.local/", html, "text/html", "UTF-8", null)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp),
            onRelease = {
                it.stopLoading()
                it.destroy()
            }
        )
    }
}

/**
 * Lets the user place or drag one marker; each valid pick is delivered to onPoint on the main
 * thread. Without an initial point, the map opens on a fixed fallback center with no marker.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun LocationPointPicker(
    initial: RoutePoint?,
    onPoint: (RoutePoint) -> Unit
) {
    val my = localLanguage.current == "my"
    val center = initial ?: RoutePoint(16.840900, 96.173500)
    // A new initial point or language changes the HTML, and key(html) then rebuilds the WebView
    // with the new marker.
    val html = remember(initial, my) {
        locationPointPickerHtml(initial, center, my)
    }
    key(html) {
        AndroidView(
            factory = { ctx ->
                val view = ResizeAwareWebView(ctx)
                view.settings.javaScriptEnabled = true
                view.settings.domStorageEnabled = true
                view.settings.allowFileAccess = false
                view.settings.allowContentAccess = false
                view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                view.webViewClient = BlockNavigationWebViewClient()
                // Keep map gestures from being taken over by scrolling parents.
                view.setOnTouchListener { v, event ->
                    when (event.actionMasked) {
                        // While a finger is down or moving, ancestors are asked not to intercept,
                        // so panning the map does not scroll the screen.
                        MotionEvent.ACTION_DOWN,
                        MotionEvent.ACTION_MOVE ->
                            v.parent?.requestDisallowInterceptTouchEvent(true)

                        // The request is lifted when the gesture ends, so surrounding scrolling
                        // works again.
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_CANCEL ->
                            v.parent?.requestDisallowInterceptTouchEvent(false)
                    }
                    // Returning false leaves the event unconsumed, so the WebView still receives
                    // it and the map gestures keep working.
                    false
                }
                view.addJavascriptInterface(object {
                    // Bridge methods are called on a WebView background thread, so the callback is
                    // posted to the view's thread. Values outside the latitude and longitude
                    // ranges are dropped; unlike routePoint, (0, 0) is accepted here.
                    @JavascriptInterface
                    fun pick(lat: Double, lng: Double) {
                        if (lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0) {
                            view.post { onPoint(RoutePoint(lat, lng)) }
                        }
                    }
                }, "OneHealth")
                view.loadDataWithBaseURL("https://onehealth.local/", html, "text/html", "UTF-8", null)
                view
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(360.dp),
            onRelease = {
                it.removeJavascriptInterface("OneHealth")
                it.stopLoading()
                it.destroy()
            }
        )
    }
}

/**
 * Builds the picker page, centered at zoom 16. A map click creates the marker on first use and
 * moves it afterwards, and both clicks and drag ends report through OneHealth.pick. report
 * swallows errors, so the page still works if the bridge is missing.
 */
private fun locationPointPickerHtml(
    initial: RoutePoint?,
    center: RoutePoint,
    my: Boolean
): String {
    val selected = if (my) "ရွေးထားသော Team Base" else "Selected Team Base"
    // A preselected point is placed with reportChange false, so loading the page does not call
    // onPoint back with the value it was given.
    val preselected = initial?.let { "setPoint(${it.lat},${it.lng},false);" }.orEmpty()
    return """
        <!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
        <link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css">
        <style>
        html,body,#map{height:100%;margin:0;background:#eef7f6}
        #map{min-height:360px}
        .leaflet-control-attribution{font-size:9px!important;padding:1px 4px!important}
        </style></head><body><div id="map"></div>
        <script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script><script>
        const center=[${center.lat},${center.lng}];
        const map=L.map('map',{zoomControl:true}).setView(center,16);
        map.attributionControl.setPrefix(false);
        L.tileLayer('https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19,attribution:'© OpenStreetMap'}).addTo(map);
        let marker=null;
        function report(lat,lng){try{OneHealth.pick(lat,lng)}catch(e){}}
        function setPoint(lat,lng,reportChange=true){
          const p=[lat,lng];
          if(!marker){
            marker=L.marker(p,{draggable:true}).addTo(map).bindPopup(${selected.js()});
            marker.on('dragend',function(){const q=marker.getLatLng();report(q.lat,q.lng);});
          } else marker.setLatLng(p);
          if(reportChange) report(lat,lng);
        }
        map.on('click',function(e){setPoint(e.latlng.lat,e.latlng.lng,true);});
        $preselected
        setTimeout(()=>map.invalidateSize({pan:false}),250);
        </script></body></html>
    """.trimIndent()
}

/**
 * The same escaping as the local helper inside emergencyRouteHtml, which shadows this one there;
 * locationPointPickerHtml resolves to this top-level copy for the marker popup text.
 */
private fun String.js() = JSONObject.quote(this).replace("<", "\\u003c")
