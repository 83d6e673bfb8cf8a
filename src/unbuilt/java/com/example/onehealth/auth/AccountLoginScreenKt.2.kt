package com.example.onehealth.auth

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.R
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.ui.AppTextField
import com.example.onehealth.ui.RecoveryEmailButton
import kotlinx.coroutines.CoroutineScope

/*
 * Content of the account login screen: the background, the language switch,
 * the header, the mode tabs, the form fields and the sign-in actions.
 */
@Composable
private fun BoxWithConstraintsScope.AccountLoginContent(
    language: String,
    setLanguage: (String) -> Unit,
    createMode: MutableState<Boolean>,
    name: MutableState<String>,
    fieldColors: TextFieldColors,
    phone: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    scope: CoroutineScope,
    repo: AccountRepository,
    context: Context,
    onSignedIn: () -> Unit,
    onVehicleLogin: () -> Unit,
    message: MutableState<String>,
    deviceLimitBlocked: MutableState<Boolean>,
    showPassword: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    googleEnabled: MutableState<Boolean>,
    deviceManagerBusy: MutableState<Boolean>,
    showDeviceManager: MutableState<Boolean>,
    deviceManagerMessage: MutableState<String>,
    deviceSessions: MutableState<List<DeviceSession>>,
) {
    // Children of this box are drawn in call order, so the background image goes first and
    // everything else lies on top of it. FillBounds stretches the image to the full box without
    // keeping its aspect ratio.
    Image(
        painter = painterResource(id = R.drawable.auth_login_fixed_bg),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.FillBounds,
    )

    Surface(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = 7.dp, end = 10.dp),
        shape = CircleShape,
        color = Color.White.copy(alpha = 0.84f),
        shadowElevation = 3.dp,
        border = BorderStroke(0.8.dp, Color.White.copy(alpha = 0.92f)),
    ) {
        LanguageSwitch(language, setLanguage)
    }

    Column(
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(
                start = 38.dp,
                top = maxHeight * if (language == "my") 0.140f else 0.118f,
                end = maxWidth * 0.30f
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // For "my" the title is split into two lines of Text, each limited to one line. Other
        // languages use a single Text that may wrap to two lines.
        if (language == "my") {
            Text(
                text = if (isCreateMode(createMode)) "OneHealth \u101e\u102d\u102f\u1037" else "\u1015\u103c\u1014\u103a\u101c\u100a\u103a",
                color = Color(0xFF063C4D),
                fontSize = if (isCreateMode(createMode)) 22.sp else 25.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 31.sp,
                maxLines = 1,
            )
            Text(
                text = "\u1000\u103c\u102d\u102f\u1006\u102d\u102f\u1015\u102b\u1010\u101a\u103a",
                color = Color(0xFF063C4D),
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 35.sp,
                maxLines = 1,
            )
        } else {
            Text(
                text = if (isCreateMode(createMode)) "Join OneHealth" else "Welcome back",
                color = Color(0xFF063C4D),
                fontSize = 31.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 35.sp,
                maxLines = 2,
            )
        }
        Spacer(Modifier.height(if (language == "my") 4.dp else 6.dp))
        // The "my" subtitle uses a smaller font (10.5 sp instead of 13 sp) and may take 3 lines
        // instead of 2. Its width is 72% of the header column.
        Text(
            text = if (isCreateMode(createMode)) {
                if (language == "my") {
                    "\u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u1011\u102c\u1038\u101e\u1031\u102c \u1000\u103b\u1014\u103a\u1038\u1019\u102c\u101b\u1031\u1038\u101d\u1014\u103a\u1006\u1031\u102c\u1004\u103a\u1019\u103e\u102f\u1019\u103b\u102c\u1038\u1021\u1010\u103d\u1000\u103a \u101c\u102f\u1036\u1001\u103c\u102f\u1036\u101e\u1031\u102c\u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1010\u1005\u103a\u1001\u102f \u1016\u1014\u103a\u1010\u102e\u1038\u1015\u102b\u104b"
                } else {
                    "One secure account for connected care."
                }
            } else {
                if (language == "my") {
                    "\u101e\u1004\u1037\u103a OneHealth \u101d\u1014\u103a\u1006\u1031\u102c\u1004\u103a\u1019\u103e\u102f\u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1006\u1000\u103a\u101c\u1000\u103a\u1021\u101e\u102f\u1036\u1038\u1015\u103c\u102f\u101b\u1014\u103a \u1021\u1000\u1031\u102c\u1004\u1037\u103a\u101d\u1004\u103a\u1015\u102b\u104b"
                } else {
                    "Sign in to continue to your connected care."
                }
            },
            modifier = Modifier.fillMaxWidth(0.72f),
            color = Color(0xFF476A75),
            fontSize = if (language == "my") 10.5.sp else 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = if (language == "my") 17.sp else 19.sp,
            maxLines = if (language == "my") 3 else 2,
        )
    }

    // The form box is placed by fractions of the screen, not fixed offsets. On a 400 x 800 dp
    // screen the sides inset 34 dp each, the form starts 305.6 dp down and keeps 48 dp clear at
    // the bottom.
    val formLeft = maxWidth * 0.085f
    val formRight = maxWidth * 0.085f
    val formTop = maxHeight * 0.382f
    val formBottom = maxHeight * 0.060f
    // Create mode adds the name and phone fields, so each field shrinks to 52 dp from 56 dp, and
    // the column spacing drops to 5 dp from 11 dp.
    val fieldHeight = if (isCreateMode(createMode)) 52.dp else 56.dp

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(formTop))
        // The modifier order matters here. weight(1f) gives this column whatever height is left
        // below the formTop spacer. clipToBounds comes after the padding, so scrolled fields are
        // cut off at the padded edge and do not draw over the background beyond it. imePadding
        // sits before verticalScroll, so the on-screen keyboard shrinks the scroll viewport and
        // lower fields can still be scrolled into view above it.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = formLeft, end = formRight, bottom = formBottom)
                .clipToBounds()
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(if (isCreateMode(createMode)) 5.dp else 11.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The padding inside the tab row also shrinks in create mode (2 dp instead of 4 dp),
            // in line with the tighter field layout.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFE9F7F7).copy(alpha = 0.72f), RoundedCornerShape(22.dp))
                    .padding(if (isCreateMode(createMode)) 2.dp else 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                AuthModeTab(
                    label = "Sign in",
                    selected = !isCreateMode(createMode),
                    modifier = Modifier.weight(1f),
                ) {
                    switchToSignIn(
                        createMode,
                        message,
                        deviceLimitBlocked
                    )
                }
                AuthModeTab(
                    label = "Create account",
                    selected = isCreateMode(createMode),
                    modifier = Modifier.weight(1f),
                ) {
                    switchToCreateAccount(
                        createMode,
                        message,
                        deviceLimitBlocked
                    )
                }
            }

            // The name and phone fields are composed only in create mode. Sign-in mode shows
            // username and password alone.
            if (isCreateMode(createMode)) {
                AppTextField(
                    currentName(name),
                    {
                        updateName(
                            name,
                            it
                        )
                    },
                    Modifier.fillMaxWidth().height(fieldHeight),
                    label = { Text("Pet name or owner name") },
                    leadingIcon = { Icon(Icons.Outlined.Pets, null, tint = Brand.muted, modifier = Modifier.size(21.dp)) },
                    singleLine = true,
                    shape = RoundedCornerShape(21.dp),
                    colors = fieldColors
                )
                AppTextField(
                    currentPhone(phone),
                    {
                        updatePhone(
                            phone,
                            it
                        )
                    },
                    Modifier.fillMaxWidth().height(fieldHeight),
                    label = { Text("Phone number") },
                    leadingIcon = { Icon(Icons.Outlined.Phone, null, tint = Brand.muted, modifier = Modifier.size(21.dp)) },
                    placeholder = { Text("Enter phone number", fontSize = 14.sp) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    shape = RoundedCornerShape(21.dp),
                    colors = fieldColors
                )
            }

            AppTextField(
                currentUsername(username),
                {
                    updateUsername(
                        username,
                        it
                    )
                },
                Modifier.fillMaxWidth().height(fieldHeight),
                label = { Text("Username") },
                leadingIcon = { Icon(Icons.Outlined.Person, null, tint = Brand.muted, modifier = Modifier.size(21.dp)) },
                singleLine = true,
                shape = RoundedCornerShape(21.dp),
                colors = fieldColors
            )
            AppTextField(
                currentPassword(password),
                {
                    updatePassword(
                        password,
                        it
                    )
                },
                Modifier.fillMaxWidth().height(fieldHeight),
                label = { Text("Password") },
                leadingIcon = { Icon(Icons.Outlined.Lock, null, tint = Brand.muted, modifier = Modifier.size(21.dp)) },
                trailingIcon = {
                    PasswordVisibilityToggle(showPassword)
                },
                visualTransformation = if (isPasswordShown(showPassword)) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                singleLine = true,
                shape = RoundedCornerShape(21.dp),
                colors = fieldColors
            )

            // This hint states the same 6-character minimum that accountFormReady checks for the
            // password, so the two must change together.
            if (isCreateMode(createMode)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UiIcon(
                        Icons.Outlined.Info,
                        null,
                        Modifier.size(14.dp),
                        Brand.muted
                    )
                    Spacer(Modifier.width(6.dp))
                    UiText(
                        "Password must be at least 6 characters.",
                        color = Brand.muted,
                        fontSize = 10.sp
                    )
                }
            }

            // The recovery email button appears only in sign-in mode.
            if (!isCreateMode(createMode)) {
                RecoveryEmailButton(true)
            }

            // The submit button is enabled only when nothing is busy, the username has at least 3
            // characters and the password at least 6. In create mode the trimmed name also needs
            // at least 2 characters and the phone must pass RegistrationRules.validPhone. Sign-in
            // mode skips the name and phone checks entirely. For example, username "ab" keeps the
            // button disabled in both modes, and name " a " (trimmed length 1) keeps it disabled
            // in create mode.
            val accountFormReady = !isBusy(busy) &&
                currentUsername(username).length >= 3 &&
                currentPassword(password).length >= 6 &&
                (
                    !isCreateMode(createMode) ||
                        (
                            currentName(name).trim().length >= 2 &&
                                RegistrationRules.validPhone(currentPhone(phone))
                            )
                    )
            // The gradient is drawn by the modifier and both container colors are transparent, so
            // the gradient shows whether the button is enabled or not. Being disabled only dims
            // the label to 68% white.
            Button(
                onClick = {
                    submitAccountForm(
                        scope,
                        repo,
                        context,
                        onSignedIn,
                        language,
                        busy,
                        message,
                        deviceLimitBlocked,
                        createMode,
                        username,
                        password,
                        name,
                        phone
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color(0xFF08C8A8), Color(0xFF00A8B8), Color(0xFF0A86E8))
                        ),
                        RoundedCornerShape(22.dp)
                    ),
                enabled = accountFormReady,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = Color.White,
                    disabledContainerColor = Color.Transparent,
                    disabledContentColor = Color.White.copy(alpha = 0.68f)
                )
            ) {
                SubmitButtonContent(busy, createMode)
            }

            // Vehicle login exists only in sign-in mode and is disabled while busy, so it cannot
            // start during a pending submit or Google sign-in.
            if (!isCreateMode(createMode)) {
                val vehicleActionEnabled = !isBusy(busy)
                OutlinedButton(
                    onClick = onVehicleLogin,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                    enabled = vehicleActionEnabled,
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.White.copy(alpha = 0.68f),
                        contentColor = Brand.teal
                    ),
                    border = BorderStroke(1.dp, Color(0xFF9DB3C1).copy(alpha = 0.78f))
                ) {
                    Text("Vehicle login")
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HorizontalDivider(
                    Modifier.weight(1f),
                    color = Color(0xFFB7C8D2).copy(alpha = 0.72f)
                )
                UiText(
                    "or",
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = Brand.muted,
                    fontSize = 11.sp
                )
                HorizontalDivider(
                    Modifier.weight(1f),
                    color = Color(0xFFB7C8D2).copy(alpha = 0.72f)
                )
            }

            // Google sign-in needs both the googleEnabled flag and no busy operation. Otherwise
            // the button is shown but disabled.
            val googleActionEnabled = isGoogleEnabled(googleEnabled) && !isBusy(
                busy,
            )
            OutlinedButton(
                onClick = {
                    startGoogleSignIn(
                        scope,
                        repo,
                        context,
                        busy,
                        message
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                enabled = googleActionEnabled,
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.White.copy(alpha = 0.68f),
                    contentColor = Brand.ink
                ),
                border = BorderStroke(1.dp, Color(0xFF9DB3C1).copy(alpha = 0.78f)),
            ) {
                GoogleButtonContent(googleEnabled)
            }

            // The message panel is shown only for a non-blank message, so an empty or
            // whitespace-only message hides it completely.
            val errorMessage = currentMessage(message)
            if (!errorMessage.isBlank()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White.copy(alpha = 0.72f)
                ) {
                    // The panel receives the credentials and the device-session state along with
                    // the message. This lets it act on the message, not only display it.
                    MessagePanel(
                        username,
                        password,
                        language,
                        scope,
                        repo,
                        message,
                        deviceLimitBlocked,
                        busy,
                        deviceManagerBusy,
                        showDeviceManager,
                        deviceManagerMessage,
                        deviceSessions,
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TrustBadge(Icons.Outlined.Security, "Secure", Modifier.weight(1f))
                TrustBadge(Icons.Outlined.VerifiedUser, "Private", Modifier.weight(1f))
                TrustBadge(Icons.Outlined.CloudDone, "Connected", Modifier.weight(1f))
            }
            // This trailing gap keeps the last row of badges off the clipped bottom edge when the
            // form is scrolled to the end.
            Spacer(Modifier.height(6.dp))
        }
    }
}
