/*
 * Checks LocationRepository persistence and SharedLocationService.current using Robolectric's
 * location and geocoder support. KamayutGeocoder replaces Geocoder for the whole class, so every
 * reverse lookup returns one fixed address with a line, a sub-locality and a locality. The first
 * test reads values back through a new repository to show they come from storage. The second feeds
 * a device fix and expects it merged with that address.
 */
package com.example.onehealth.core.location

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocationTest.KamayutGeocoder::class])
class LocationTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun savedLocationReadsBackAndHandEnteredPointKeepsPlace() {
        val repository = LocationRepository(context)
        repository.save(SavedLocation(16.82, 96.13, "Kamayut", "Yangon", "Pyay Road", "gps"))
        // A second repository instance reads the same values, so save writes them to storage
        // instead of only holding them in memory.
        assertEquals(SavedLocation(16.82, 96.13, "Kamayut", "Yangon", "Pyay Road", "gps"), LocationRepository(context).saved())

        // The three-argument save is the hand-entered form. It keeps the township and city from
        // the earlier save, replaces the address and marks the source manual.
        repository.save(16.9, 96.2, "Insein Road")
        val saved = LocationRepository(context).saved()!!
        assertEquals(listOf("Kamayut", "Yangon", "Insein Road", "manual"), listOf(saved.township, saved.city, saved.fullAddress, saved.source))
        // Home's banner listens for this key of this file.
        assertEquals(true, context.getSharedPreferences("onehealth_location", Context.MODE_PRIVATE).contains("selected"))
    }

    @Test
    fun currentAnswersFromTheDeviceFixAndNamesIt() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 16.83; longitude = 96.14; accuracy = 12f
            // Time and elapsed-realtime are set to now so the simulated fix reads as current.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)

        val current = runBlocking { SharedLocationService.current(context) }

        // Coordinates and the accuracy of 12f come from the fix. The address text comes from the
        // geocoder's first line, the township from its sub-locality and the city from its
        // locality.
        assertEquals(CareLocation(16.83, 96.14, "Pyay Road, Kamayut", township = "Kamayut", city = "Yangon", accuracyMeters = 12f), current)
    }

    @Implements(Geocoder::class)
    class KamayutGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.US).apply { setAddressLine(0, "Pyay Road, Kamayut"); subLocality = "Kamayut"; locality = "Yangon" })

        companion object {
            // isPresent is static on Geocoder, so its shadow sits in the companion with JvmStatic.
            // Returning true lets code that checks for a geocoder go on to call it.
            @JvmStatic @Implementation
            fun isPresent() = true
        }
    }
}
