package com.example.onehealth.charity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.onehealth.core.i18n.localInlineLanguageHeader
import com.example.onehealth.core.i18n.localLanguage

/**
 * Colours are ARGB with an FF alpha byte, so each one is fully opaque.
 */
private val CharityInk = Color(0xFF073B4C)
private val CharityMuted = Color(0xFF70858D)
private val CharityTeal = Color(0xFF079B83)
private val CharityRed = Color(0xFFE6365A)
private val CharityBlue = Color(0xFF1595D1)
private val CharityOrange = Color(0xFFE16A08)

/**
 * Every panel action goes through navigate with a Routes constant, and onBack is wired only to the
 * floating back button.
 */
@Composable
fun CharityRescueLandingScreen(modifier: Modifier = Modifier, onBack:()->Unit, navigate:(String)->Unit){
    val language = localLanguage.current
    // The effect keys on Unit, so the header is switched on once when the screen enters
    // composition and off when it leaves, not on every recomposition.
    val inlineHeader = localInlineLanguageHeader.current
    // Show the inline language header while this screen is on display.
    DisposableEffect(Unit) { inlineHeader(true); onDispose { inlineHeader(false) } }
    BoxWithConstraints(modifier.fillMaxSize().background(Color(0xFFF6FBFB)), content={
        val wide = rememberIsWideCharityCanvas()
        CharityPageLayout(wide=wide, maxWidth=1100.dp, floating={ CharityBackButton(onBack=onBack) }, side={ CharityInfoPanel(title="Blood donation is urgent and precious", body="Priorities and quantities vary by hospital and patient need. Always confirm details with the verified hospital requester and follow safety checklists before donating.", chips=listOf("Verified requester","Safety checks","Coordinate with hospital")); Spacer(Modifier.height(18.dp)); CharityNotice(text="Platform role: Trust layer only. Medical handlers provide instructions directly.") }, side2={ CharityInfoPanel(title="What you will see", body="Open rescue feed of urgent blood requests, filters by blood type and location, and detailed donor pages with hospital verification and safety confirmations.", chips=listOf("Open feed","Donor details","Safety gates")); Spacer(Modifier.height(18.dp)); CharityPanelButton(title="Set up donor profile", body="Profile setup is required before responding to requests.", actionText="Edit", containerColor=CharityRed, contentColor=CharityInk, onClick={ navigate(Routes.DONOR_PROFILE) }); Spacer(Modifier.height(16.dp)); CharityPanelButton(title="My rescue activity", body="Track your accepted, declined, and completed requests.", actionText="View activity", containerColor=CharityBlue, contentColor=CharityInk, onClick={ navigate(Routes.RESCUE_ACTIVITY) }); Spacer(Modifier.height(16.dp)); CharityPanelButton(title="Emergency SOS", body="Access emergency guidance, nearby hospital, and safety flow.", actionText="Open SOS", containerColor=CharityOrange, contentColor=CharityInk, onClick={ navigate(Routes.SOS_OVERVIEW) }); Spacer(Modifier.height(16.dp)); CharityPanelButton(title="Login to continue", body="Browse every report first, then login only when protected actions like registering, blood donation, anomalous materials, or verification are needed.", actionText="Login", containerColor=CharityBlue, contentColor=CharityInk, onClick={ navigate(Routes.LOGIN) }) })
    })
}

/**
 * Only the exact code "my" selects the my text; any other value, including an empty or unknown
 * language, falls back to English.
 */
private fun charityText(language:String,en:String,my:String):String = if(language=="my") my else en
