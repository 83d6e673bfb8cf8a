package com.example.onehealth.emergency

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

// Composable labels, button contents and icons used by the emergency team forms.

@Composable
private fun OrganizationNameLabel() { UiText("Organization name *") }

@Composable
private fun RegistrationLabel() { UiText("Registration / License No. *") }

@Composable
private fun RowScope.TakePhotoButtonContent() {
    // The description is null because the "Take Photo" text beside it already names the action for
    // screen readers.
    UiIcon(Icons.Outlined.PhotoCamera, null, Modifier.size(18.dp), TeamGreen)
    Spacer(Modifier.width(5.dp))
    UiText("Take Photo", color = TeamGreen, fontSize = 8.5.sp)
}

@Composable
private fun RowScope.ChoosePhotoButtonContent() {
    UiIcon(Icons.Outlined.PhotoLibrary, null, Modifier.size(18.dp), TeamGreen)
    Spacer(Modifier.width(5.dp))
    UiText("Choose Photo", color = TeamGreen, fontSize = 8.5.sp)
}

@Composable
private fun BranchResponseBaseLabel() { UiText("Branch / Response base *") }

@Composable
private fun BranchAddressLabel() { UiText("Branch address *") }

@Composable
private fun LatitudeLabel() { UiText("Latitude *") }

@Composable
private fun LongitudeLabel() { UiText("Longitude *") }

@Composable
private fun CloseIcon() {
    // Unlike the other icons here, this one gets a "Close" description because no text label is
    // drawn with it.
    UiIcon(Icons.Outlined.Close, "Close", Modifier.size(17.dp), TeamMuted)
}

@Composable
private fun ContactPersonLabel() { UiText("Contact person *") }

@Composable
private fun ContactPhoneLabel() { UiText("Contact phone *") }

/**
 * Lacks the asterisk the other labels carry, and asks for one plate per line.
 */
@Composable
private fun AmbulancePlateNumbersLabel() { UiText("Ambulance plate numbers (one per line)") }

@Composable
private fun VerificationNotesLabel() { UiText("Verification notes (optional)") }

@Composable
private fun DesiredUsernameLabel() { UiText("Desired username *") }

@Composable
private fun PersonIcon() { UiIcon(Icons.Outlined.Person, null) }

@Composable
private fun PasswordLabel() { UiText("Password *") }

@Composable
private fun LockIcon() { UiIcon(Icons.Outlined.Lock, null) }

@Composable
private fun ConfirmPasswordLabel() { UiText("Confirm password *") }
