// Stand-in for com.google.android.gms.location.Priority (Google Play services location, whose host app can't run
// here): the accuracy levels the app asks for, with the library's values.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private Priority() {}
}
