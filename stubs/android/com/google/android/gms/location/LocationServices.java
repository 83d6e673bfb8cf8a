// Stand-in for com.google.android.gms.location.LocationServices (Google Play services location, whose host app can't
// run here): hands out the FusedLocationProviderClient stand-in.
package com.google.android.gms.location;

import android.content.Context;
import androidx.annotation.NonNull;

public final class LocationServices {
    private LocationServices() {}

    @NonNull
    public static FusedLocationProviderClient getFusedLocationProviderClient(@NonNull Context context) {
        return new FusedLocationProviderClient(context);
    }
}
