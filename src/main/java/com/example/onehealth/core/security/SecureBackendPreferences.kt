package com.example.onehealth.core.security

import android.content.Context
import android.content.SharedPreferences

/** The one private store of the backend session: url, token, tokenExpires, deviceId, member, username,
 *  registrationNumber, memberVersion, vehicleToken, teamToken. Readers share the same instance, so a
 *  change listener registered by one screen sees another's edit and clear(). */
object SecureBackendPreferences {
    private const val NAME = "onehealth_secure_backend"

    fun get(context: Context): SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences(NAME, Context.MODE_PRIVATE)
}
