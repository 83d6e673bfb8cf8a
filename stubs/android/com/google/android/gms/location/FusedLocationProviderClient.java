// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services location, whose host
// app can't run here): answers from Android's LocationManager, GPS first for high accuracy, else the network provider.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.location.LocationListenerCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.location.LocationRequestCompat;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    // Keyed by callback, as the library does, so any client removes what another registered.
    private static final Map<LocationCallback, LocationListenerCompat> LISTENERS = new HashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any enabled provider holds, or null. */
    @NonNull
    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                // Compares each enabled platform provider's cached fix by time and keeps the
                // newest, whereas the library returns the fused provider's own last location.
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) newest = fix;
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** One fresh fix; null when location is off or none comes in time. Cancelling the token cancels the task. */
    @NonNull
    public Task<Location> getCurrentLocation(int priority, @Nullable CancellationToken token) {
        String provider = provider(priority);
        if (provider == null) return Tasks.forResult(null);
        TaskCompletionSource<Location> result = token == null ? new TaskCompletionSource<>() : new TaskCompletionSource<>(token);
        CancellationSignal signal = new CancellationSignal();
        if (token != null) token.onCanceledRequested(signal::cancel);
        try {
            LocationManagerCompat.getCurrentLocation(manager, provider, signal, Runnable::run, result::trySetResult);
        } catch (SecurityException e) {
            result.trySetException(e);
        }
        return result.getTask();
    }

    @NonNull
    public Task<Void> requestLocationUpdates(@NonNull LocationRequest request, @NonNull LocationCallback callback, @NonNull Looper looper) {
        String provider = provider(request.priority);
        if (provider == null) return Tasks.forException(new IllegalStateException("Location is turned off."));
        LocationRequestCompat updates = new LocationRequestCompat.Builder(request.intervalMillis)
                .setQuality(request.priority)
                .setMinUpdateIntervalMillis(request.minUpdateIntervalMillis)
                .setMinUpdateDistanceMeters(request.minUpdateDistanceMeters)
                .build();
        LocationListenerCompat listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        try {
            removeLocationUpdates(callback);
            LocationManagerCompat.requestLocationUpdates(manager, provider, updates, listener, looper);
            synchronized (LISTENERS) {
                LISTENERS.put(callback, listener);
            }
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    @NonNull
    public Task<Void> removeLocationUpdates(@NonNull LocationCallback callback) {
        LocationListenerCompat listener;
        synchronized (LISTENERS) {
            listener = LISTENERS.remove(callback);
        }
        if (listener != null) LocationManagerCompat.removeUpdates(manager, listener);
        return Tasks.forResult(null);
    }

    @Nullable
    private String provider(int priority) {
        // One platform provider serves each request, whereas the library fuses several sources.
        // Here every priority except high accuracy, passive included, opens an active
        // network-first request.
        List<String> order = priority == Priority.PRIORITY_HIGH_ACCURACY
                ? Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                : Arrays.asList(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER);
        for (String provider : order) {
            if (manager.isProviderEnabled(provider)) return provider;
        }
        return null;
    }
}
