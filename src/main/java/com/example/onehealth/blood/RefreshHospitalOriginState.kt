/*
 * Delegates to refreshHospitalOrigin with the repository, the context and three Compose states:
 * the busy flag, the origin location and the live flag, each passed as is. Its return value comes
 * back as this function's own result.
 */
package com.example.onehealth.blood

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.location.SavedLocation

internal suspend fun refreshHospitalOriginState(
    repository: LocationRepository,
    context: Context,
    hospitalOriginBusy: MutableState<Boolean>,
    hospitalOrigin: MutableState<SavedLocation>,
    hospitalOriginLive: MutableState<Boolean>,
) =
    refreshHospitalOrigin(
        repository = repository,
        context = context,
        hospitalOriginBusy = hospitalOriginBusy,
        hospitalOrigin = hospitalOrigin,
        hospitalOriginLive = hospitalOriginLive,
    )
