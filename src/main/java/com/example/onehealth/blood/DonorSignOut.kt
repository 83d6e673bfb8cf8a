package com.example.onehealth.blood

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.onehealth.auth.AccountRepository

// Signs the donor out, closes the confirmation dialog and reports back; busy is cleared in every case.
internal suspend fun donorSignOut(
    context: Context,
    onSignedOut: () -> Unit,
    busy: MutableState<Boolean>,
    confirmDonorSignOut: MutableState<Boolean>,
) {
    busy.value = true
    try {
        AccountRepository(context).signOut()
        // Runs only after signOut returns, so if sign-out throws the dialog stays open and
        // onSignedOut is never called.
        confirmDonorSignOut.value = false
        onSignedOut()
    } finally {
        busy.value = false
    }
}
