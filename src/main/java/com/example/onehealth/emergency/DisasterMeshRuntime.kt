/*
 * Holds one process-wide DisasterMeshManager, created lazily under a lock on the first get call.
 */
package com.example.onehealth.emergency

import android.content.Context

object DisasterMeshRuntime {
    @Volatile
    private var instance: DisasterMeshManager? = null

    fun get(context: Context): DisasterMeshManager = instance ?: synchronized(this) {
        instance ?: DisasterMeshManager(context.applicationContext).also { instance = it }
    }
}
