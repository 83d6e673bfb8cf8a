// Stand-in for com.google.android.gms.location.LocationResult (Google Play services location, whose host app can't
// run here): the fixes of one delivery, oldest first.
package com.google.android.gms.location;

import android.location.Location;
import androidx.annotation.Nullable;
import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    @Nullable
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
