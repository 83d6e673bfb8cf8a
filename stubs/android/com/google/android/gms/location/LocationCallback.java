// Stand-in for com.google.android.gms.location.LocationCallback (Google Play services location, whose host app can't
// run here): receives the fixes FusedLocationProviderClient passes on from Android's LocationManager.
package com.google.android.gms.location;

import androidx.annotation.NonNull;

public abstract class LocationCallback {
    public void onLocationResult(@NonNull LocationResult result) {}
}
