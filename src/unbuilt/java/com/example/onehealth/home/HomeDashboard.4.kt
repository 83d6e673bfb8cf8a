package com.example.onehealth.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.R
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.LocalSetLanguage
import com.example.onehealth.core.i18n.LocalSetLanguageBarVisible
import com.example.onehealth.core.i18n.LocalTranslations
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.ui.LocalDarkTheme

// Home screen body: header, location and search row, suggestions, greeting,
// service cards and the coming-soon section.
@Composable
private fun HomeDashboardContent(
    navigate: (String) -> Unit,
    name: String,
    location: String,
    onLocationClick: () -> Unit
) {
    val language = LocalLanguage.current
    val strings = LocalTranslations.current
    val setLanguage = LocalSetLanguage.current
    val setLanguageBarVisible = LocalSetLanguageBarVisible.current
    // rememberSaveable keeps the menu's open state and, below, the typed query across
    // configuration changes.
    var languageMenu by rememberSaveable { mutableStateOf(false) }
    // Hides the shared language bar while this screen is in composition and shows it again on
    // leave. Keyed on the setter, so if a different setter arrives, the old one is reset to
    // visible before the new one hides the bar.
    DisposableEffect(setLanguageBarVisible) {
        setLanguageBarVisible(false)
        onDispose { setLanguageBarVisible(true) }
    }
    var search by rememberSaveable { mutableStateOf("") }
    val blood = Color(0xFFD51E29)
    val emergency = Color(0xFF007D63)
    // A lighter shade in dark theme. It colors the Hospital & Clinic card and the coming-soon
    // tiles.
    val purple = when {
        LocalDarkTheme.current -> {
            Color(0xFFC5B6FF)
        }
        else -> {
            Color(0xFF5540B5)
        }
    }
    val blue = Color(0xFF1678C9)
    Row(modifier = Modifier.fillMaxWidth().height(58.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // graphicsLayer draws the branding 10% larger, growing right from the vertical middle
            // of its left edge. Measured size is unchanged, so the enlarged drawing can overlap
            // the buttons beside it.
            if(LocalDarkTheme.current) Row(Modifier.weight(1f).fillMaxHeight().graphicsLayer(
                scaleX = 1.1f,
                scaleY = 1.1f,
                transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0f,0.5f)
            ), verticalAlignment = Alignment.CenterVertically) {
                // Dark theme builds the brand from the symbol plus two text lines. Light theme
                // uses the single logo image below.
                Image(painterResource(R.drawable.launcher_symbol), "OneHealth", Modifier.requiredSize(55.5.dp), contentScale = ContentScale.Fit)
                Spacer(Modifier.width(6.16.dp))
                Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){
                UiText("OneHealth", fontWeight = FontWeight.Bold, fontSize = 16.94.sp, color = MaterialTheme.colorScheme.onSurface, softWrap = false)
                UiText("All Your Health, One App", fontSize = 7.32.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, softWrap = false)
            }} else {
                Image(painterResource(R.drawable.onehealth_logo), "OneHealth", Modifier.weight(1f).requiredHeight(64.68.dp).graphicsLayer(
                    scaleX = 1.1f,
                    scaleY = 1.1f,
                    transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0f,0.5f)
                ), contentScale = ContentScale.Fit, alignment = Alignment.CenterStart)
            }
            Box(contentAlignment = Alignment.TopStart) {
                FilledTonalIconButton(onClick = {languageMenu = !languageMenu}, Modifier.size(29.26.dp), colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = Brand.teal.copy(.08f), contentColor = Brand.ink)) { Text(language) }
                // Tapping the button toggles the menu, and dismissing it always closes it.
                DropdownMenu(expanded = languageMenu, onDismissRequest = { languageMenu = false }, modifier = Modifier.width(132.dp)) {
                    DropdownMenuItem(text = { Text(language) }, onClick = { setLanguage(language); languageMenu = false })
                }
            }
            Spacer(Modifier.width(3.dp))
            FilledTonalIconButton(onClick = { navigate("search") }, modifier = Modifier.size(29.26.dp), colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = Brand.teal.copy(.08f), contentColor = Brand.ink)) { Text(language) }
            Spacer(Modifier.width(3.dp))
            IconButton({ navigate("notifications") }, Modifier.size(29.26.dp)) { Icon(Icons.Outlined.Notifications, null) }
            OutlinedIconButton({ navigate("profile") }, Modifier.size(25.41.dp), shape = RoundedCornerShape(6.93.dp)) { Icon(Icons.Outlined.Person, null) }
            Spacer(Modifier.width(6.16.dp))
            FilledTonalIconButton({ navigate("account") }, Modifier.size(27.72.dp), colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = Color(0xFFEDEDED))) {  Text(name) }
            UiIcon(Icons.Outlined.KeyboardArrowDown, null, Modifier.size(13.86.dp), Brand.ink)
    }
    // Weights .85 and 1.15 split the space left after the 7.7dp gap into 42.5% for location and
    // 57.5% for search.
    Row(Modifier.padding(top = 2.8.dp, bottom = 2.dp), horizontalArrangement = Arrangement.spacedBy(7.7.dp), verticalAlignment = Alignment.CenterVertically) {
        Surface(onClick = onLocationClick, modifier = Modifier.weight(.85f).height(32.34.dp).testTag("home-current-location"), shape = RoundedCornerShape(9.24.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, Color(0xFFEDEFF1)), shadowElevation = 2.dp) {
            // Shows the translation of the location key when present, otherwise the key as given.
            Text(strings[location] ?: location, Modifier.padding(horizontal = 8.dp), fontSize = 9.24.sp, maxLines = 1)
        }
        BasicTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.weight(1.15f).height(32.34.dp),
            textStyle = LocalTextStyle.current.copy(color = Brand.ink, fontSize = 9.24.sp),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(Modifier.fillMaxSize().padding(horizontal = 8.dp), contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the field is empty and is drawn beneath the
                    // editable text.
                    if (search.isEmpty()) Text("Search", fontSize = 9.24.sp)
                    innerTextField()
                }
            }
        )
    }
    // True when the label or its translation contains the typed query.
    fun matches(label: String): Boolean {
        // The trim keeps surrounding spaces from blocking a match. An empty needle matches every
        // label; the isNotBlank guard below keeps that case out.
        val needle = search.trim()
        // Falls back to the label itself when no translation exists, so untranslated labels still
        // match.
        val translated = strings[label] ?: label
        return label.contains(needle, ignoreCase = true) || translated.contains(needle, ignoreCase = true)
    }
    if (search.isNotBlank()) {
        // filter keeps list order, and take(6) caps the panel at six rows even when all eight
        // labels match.
        val suggestions = listOf("Blood", "Emergency", "Transportation", "Charity & Rescue", "Hospital & Clinic", "Laboratory", "Pharmacy / Medical Shop", "Profile").filter { matches(it) }.take(6)
        // The raw English label is used as the navigation route. Clearing search hides this panel
        // on the next recomposition.
        Surface(Modifier.testTag("search-suggestions"), shape = RoundedCornerShape(9.24.dp), border = BorderStroke(1.dp, Color(0xFFE4EBED))) { Column { suggestions.forEach { label -> TextButton({ navigate(label); search = "" }, Modifier.fillMaxWidth(), contentPadding = PaddingValues(8.dp), colors = ButtonDefaults.textButtonColors(contentColor = Brand.ink)) { Text(label, Modifier.fillMaxWidth(), fontWeight = FontWeight.SemiBold) } } } }
    }
    // Plain remember, not rememberSaveable: banner state is reset on configuration change until
    // GreetingWave reports again.
    var bannerVisible by remember { mutableStateOf(true) }
    var banner by remember { mutableStateOf<ScheduledRegionalBanner?>(null) }
    // Height is width × 0.375; for example, a 360dp-wide screen gives a 135dp-tall greeting area.
    Box(Modifier.fillMaxWidth().aspectRatio(3f/1.125f).testTag("home-greeting"), contentAlignment = Alignment.TopStart) {
        GreetingWave(Modifier.matchParentSize(), { bannerVisible = it }, { banner = it })
        // With no banner yet, the caption gets empty title and description strings rather than
        // null.
        RegionalBannerCaption(name, bannerVisible, banner?.title.orEmpty(), banner?.description.orEmpty())
    }
    val primary = listOf(
        HomeService("Blood", "Find, request or donate blood", "Go to Blood", blood, Color(0xFFFDF0F1), listOf(106,594,155,146)),
        HomeService("Emergency", "Reach trusted emergency help", "Request Help", emergency, Color(0xFFECF7F1), listOf(341,605,183,132)),
        HomeService("Charity & Rescue", "Find nearby help and track requests", "Request help", Color(0xFFD84315), Color(0xFFFFF4E8), emptyList()),
        HomeService("Hospital & Clinic", "Appointments, nearby care and clinics", "Open service", purple, Color(0xFFF2EFFB), listOf(583,600,184,140)),
        HomeService("Laboratory", "Tests, packages and lab results", "Open laboratory", Color(0xFF0A9C84), Color(0xFFEAF8F5), listOf(464,1090,44,69)),
        HomeService("Pharmacy / Medical Shop", "Find nearby pharmacies and medical shops", "Find pharmacy", Color(0xFFE16A08), Color(0xFFFFF6E9), listOf(263,1098,56,62))
    )
    // IntrinsicSize.Min on the row plus fillMaxHeight on each card gives every card the tallest
    // card's height. The row scrolls because six 126.28dp cards with five 7.7dp gaps need about
    // 796dp.
    if (primary.isNotEmpty()) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(7.7.dp), verticalAlignment = Alignment.Top) { primary.forEach { service -> Surface({ navigate(service.title) }, modifier = Modifier.width(126.28.dp).fillMaxHeight().testTag("home-service-${service.title}"), shape = RoundedCornerShape(12.32.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 3.dp, border = BorderStroke(1.dp, service.color.copy(alpha = .20f))) { Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(service.title, color = service.color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold); TextButton({ navigate(service.title) }, contentPadding = PaddingValues(0.dp)) { Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, Modifier.size(14.dp), tint = service.color) } } } } }
    // Transportation sits outside the scrolling row as its own full-width card but keeps the same
    // test tag pattern.
    Surface({ navigate("Transportation") }, modifier = Modifier.fillMaxWidth().testTag("home-service-Transportation"), shape = RoundedCornerShape(12.32.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 3.dp, border = BorderStroke(1.dp, blue.copy(alpha = .20f))) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Transportation", Modifier.weight(1f), color = blue, fontWeight = FontWeight.SemiBold)
            IconButton({ navigate("Transportation") }) { Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, tint = blue) }
        }
    }
    val secondary = listOf(Triple("Doctor consultation", Color(0xFF8059CE), listOf(83,1092,49,67)), Triple("Pharmacy", Color(0xFFCF6946),listOf(263,1098,56,62)), Triple("Health checkup", Color(0xFFBB8935),listOf(645,1093,45,66)), Triple("Health records", Color(0xFFC95386),listOf(80,1238,43,56)), Triple("Home care", Color(0xFF37986A),listOf(270,1235,55,61)), Triple("Insurance", Color(0xFF397ECD),listOf(457,1234,59,64)), Triple("Organ donation", Color(0xFFC95672),listOf(643,1238,49,57)), Triple("Mental health", Color(0xFF439AC0),listOf(79,1372,55,62)), Triple("Diet & nutrition", Color(0xFF439E55),listOf(270,1374,51,62)), Triple("Fitness", Color(0xFF39908E),listOf(450,1385,61,43)), Triple("Maternal care", Color(0xFFBC578C),listOf(644,1369,44,69)))
    // chunked(2) turns the 11 entries into five pairs and one single. repeat(2 - size) adds a
    // weighted Spacer after the single, so the last tile keeps half the width instead of
    // stretching across the row.
    if (secondary.isNotEmpty()) { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { UiText("Coming Soon Services", Modifier.weight(1f), color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold); TextButton({ navigate("all") }, contentPadding = PaddingValues(0.dp)) { Text("See All", fontSize = 12.sp, color = blue, fontWeight = FontWeight.SemiBold); Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, Modifier.size(14.dp), tint = blue) } }; secondary.chunked(2).forEach { pairRow -> Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) { pairRow.forEach { (item) ->Surface({ navigate("services") }, Modifier.weight(1f).fillMaxHeight(), shape = RoundedCornerShape(10.dp), color = purple.copy(alpha = .09f)) { Column(Modifier.padding(11.dp), Arrangement.Top, Alignment.Start) { Text(item, fontSize = 10.0.sp, color = purple, fontWeight = FontWeight.SemiBold) } } }; repeat(2-pairRow.size){Spacer(Modifier.weight(1f))} } } }
    // 11.sp × 1.1 gives 12.1sp.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(15.dp), color = MaterialTheme.colorScheme.primaryContainer) { Text("Demo data only. Connect verified hospital, lab and fundraising APIs before launch.", Modifier.padding(12.dp), fontSize = 11.sp * 1.1f, color = MaterialTheme.colorScheme.onPrimaryContainer) }
}
