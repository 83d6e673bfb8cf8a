/*
 * Shows a three-page bilingual onboarding carousel and calls onFinished when the user completes or
 * skips it. A single saved page index in OneHealthOnboarding drives everything: swipes, the
 * indicator dots, the Continue button and the system back gesture all change it, and the page's
 * art, texts and signals are read from introPages at that index. Each text is an IntroCopy whose
 * value() picks its en or my string from LocalLanguage, and the header's language buttons switch
 * that language through LocalSetLanguage. IntroText, IntroArt, IntroSignal and IntroIndicators
 * draw the pieces of a page, and IntroServices draws a fixed column of labelled service rows.
 */
package com.example.onehealth.home

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Bloodtype
import androidx.compose.material.icons.outlined.Emergency
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.R
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.LocalSetLanguage

/**
 * Dark ink used for headings, signal titles and the globe icon in the language picker.
 */
private val IntroInk = Color(0xFF082749)
private val IntroTeal = Color(0xFF008F91)

/**
 * Muted grey shared by secondary texts, the Skip label, unselected language labels and the page
 * counter.
 */
internal val IntroMuted = Color(0xFF657C8B)
/**
 * Three-stop left-to-right gradient painted behind the Continue button and on the active indicator
 * dot.
 */
private val IntroGradient = Brush.horizontalGradient(
  listOf(Color(0xFF06C5A7), Color(0xFF008D98), Color(0xFF0076C9)),
)

/**
 * Page content in display order; a position in this list is the page index used throughout the
 * file. Each IntroCopy holds an en string first and a my string second, and each signal pairs a
 * title with a subtitle. OneHealthOnboarding picks icons by position, so page 1's first signal
 * gets the blood icon and the red accent, and reordering pages changes which signal is styled that
 * way.
 */
internal val introPages = listOf(
  IntroPage(
    art = R.drawable.intro_reference_2,
    heading = IntroCopy("Help arrives when", "\u1005\u1000\u1039\u1000\u1014\u1037\u103a\u1010\u102d\u102f\u1004\u103a\u1038 \u1021\u101b\u1031\u1038\u1000\u103c\u102e\u1038\u1001\u103b\u102d\u1014\u103a\u1019\u103e\u102c"),
    emphasis = IntroCopy("every second matters", "\u1021\u1000\u1030\u1021\u100a\u102e \u1021\u1019\u103c\u1014\u103a\u101b\u101a\u1030\u1015\u102b"),
    body = IntroCopy(
      "Send an emergency request, share your location and connect with nearby response teams through OneHealth in one trusted flow.",
      "OneHealth \u1019\u103e \u1021\u101b\u1031\u1038\u1015\u1031\u102b\u103a\u1021\u1000\u1030\u1021\u100a\u102e \u1010\u1031\u102c\u1004\u103a\u1038\u1006\u102d\u102f\u1015\u103c\u102e\u1038 \u1010\u100a\u103a\u1014\u1031\u101b\u102c\u1019\u103b\u103e\u101d\u1031\u1000\u102c \u1021\u1014\u102e\u1038\u1021\u1014\u102c\u1038\u101b\u103e\u102d \u1000\u101a\u103a\u1006\u101a\u103a\u101b\u1031\u1038\u1021\u1016\u103d\u1032\u1037\u1019\u103b\u102c\u1038\u1014\u103e\u1004\u1037\u103a \u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u1015\u102b\u104b",
    ),
    signals = listOf(
      IntroCopy("Live location", "\u101c\u1000\u103a\u101b\u103e\u102d\u1010\u100a\u103a\u1014\u1031\u101b\u102c") to IntroCopy("Share where you are", "\u101e\u1004\u1037\u103a\u1010\u100a\u103a\u1014\u1031\u101b\u102c \u1019\u103b\u103e\u101d\u1031\u1015\u102b"),
      IntroCopy("Rapid dispatch", "\u1021\u1019\u103c\u1014\u103a\u1005\u1031\u101c\u103d\u103e\u1010\u103a\u1019\u103e\u102f") to IntroCopy("Connect to help fast", "\u1021\u1000\u1030\u1021\u100a\u102e\u1014\u103e\u1004\u1037\u103a \u1021\u1019\u103c\u1014\u103a\u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u1015\u102b"),
    ),
  ),
  IntroPage(
    art = R.drawable.intro_reference_3,
    heading = IntroCopy("The right donor,", "\u101e\u1004\u1037\u103a\u1010\u1031\u102c\u103a\u101e\u1031\u102c \u101e\u103d\u1031\u1038\u101c\u103e\u1030\u101b\u103e\u1004\u103a\u1000\u102d\u102f"),
    emphasis = IntroCopy("at the right time", "\u1021\u1001\u103b\u102d\u1014\u103a\u1019\u102e \u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u1015\u102b"),
    body = IntroCopy(
      "Request blood faster, discover nearby donors and support life-saving donations through OneHealth in one trusted flow.",
      "OneHealth \u1019\u103e \u101e\u103d\u1031\u1038\u1000\u102d\u102f \u1021\u1019\u103c\u1014\u103a\u1010\u1031\u102c\u1004\u103a\u1038\u1006\u102d\u102f\u104d \u1021\u1014\u102e\u1038\u1021\u1014\u102c\u1038\u101b\u103e\u102d \u101e\u103d\u1031\u1038\u101c\u103e\u1030\u101b\u103e\u1004\u103a\u1019\u103b\u102c\u1038\u1000\u102d\u102f \u101b\u103e\u102c\u1016\u103d\u1031\u1000\u102c \u1021\u101e\u1000\u103a\u1000\u101a\u103a\u1010\u1004\u103a\u1014\u102d\u102f\u1004\u103a\u101e\u1031\u102c \u101e\u103d\u1031\u1038\u101c\u103e\u1030\u1012\u102b\u1014\u103a\u1038\u1019\u103e\u102f\u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1015\u1036\u1037\u1015\u102d\u102f\u1038\u1015\u102b\u104b",
    ),
    signals = listOf(
      IntroCopy("Nearby donors", "\u1021\u1014\u102e\u1038\u1021\u1014\u102c\u1038 \u101e\u103d\u1031\u1038\u101c\u103e\u1030\u101b\u103e\u1004\u103a\u1019\u103b\u102c\u1038")
        to IntroCopy("Find support faster", "\u1021\u1000\u1030\u1021\u100a\u102e \u1021\u1019\u103c\u1014\u103a\u101b\u103e\u102c\u1015\u102b"),
      IntroCopy("Smart matching", "\u101e\u1004\u1037\u103a\u1010\u1031\u102c\u103a\u101e\u1030 \u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u1019\u103e\u102f") to IntroCopy("Safe and reliable", "\u101c\u102f\u1036\u1001\u103c\u102f\u1036\u1015\u103c\u102e\u1038 \u101a\u102f\u1036\u1000\u103c\u100a\u103a\u1005\u102d\u1010\u103a\u1001\u103b\u101b"),
    ),
  ),
  IntroPage(
    art = R.drawable.intro_reference_1,
    heading = IntroCopy("A calmer way to reach", "\u101c\u102d\u102f\u1021\u1015\u103a\u101e\u1031\u102c \u1000\u103b\u1014\u103a\u1038\u1019\u102c\u101b\u1031\u1038\u1005\u1031\u102c\u1004\u1037\u103a\u101b\u103e\u1031\u102c\u1000\u103a\u1019\u103e\u102f\u1000\u102d\u102f"),
    emphasis = IntroCopy("the care you need", "\u1005\u102d\u1010\u103a\u1021\u1031\u1038\u1001\u103b\u1019\u103a\u1038\u1005\u103d\u102c \u101b\u101a\u1030\u1015\u102b"),
    body = IntroCopy(
      "Move from discovery to action with hospitals, transportation and future OneHealth services in one trusted place.",
      "\u1006\u1031\u1038\u101b\u102f\u1036\u1019\u103b\u102c\u1038\u104a \u101c\u1030\u1014\u102c\u1015\u102d\u102f\u1037\u1006\u1031\u102c\u1004\u103a\u101b\u1031\u1038\u1014\u103e\u1004\u1037\u103a \u1021\u1014\u102c\u1002\u1010\u103a OneHealth \u101d\u1014\u103a\u1006\u1031\u102c\u1004\u103a\u1019\u103e\u102f\u1019\u103b\u102c\u1038\u1000\u102d\u102f \u101a\u102f\u1036\u1000\u103c\u100a\u103a\u1005\u102d\u1010\u103a\u1001\u103b\u101b\u101e\u1031\u102c \u1010\u1005\u103a\u1014\u1031\u101b\u102c\u1010\u100a\u103a\u1038\u1019\u103e \u101b\u103e\u102c\u1016\u103d\u1031\u1015\u103c\u102e\u1038 \u1021\u101e\u102f\u1036\u1038\u1015\u103c\u102f\u1015\u102b\u104b",
    ),
    signals = listOf(
      IntroCopy("One account", "\u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1010\u1005\u103a\u1001\u102f\u1010\u100a\u103a\u1038") to IntroCopy("All your health needs", "\u1000\u103b\u1014\u103a\u1038\u1019\u102c\u101b\u1031\u1038\u101c\u102d\u102f\u1021\u1015\u103a\u1001\u103b\u1000\u103a\u1019\u103b\u102c\u1038"),
      IntroCopy("Fast response", "\u1021\u1019\u103c\u1014\u103a\u1010\u102f\u1036\u1037\u1015\u103c\u1014\u103a\u1019\u103e\u102f") to IntroCopy("Get care, faster", "\u1005\u1031\u102c\u1004\u1037\u103a\u101b\u103e\u1031\u102c\u1000\u103a\u1019\u103e\u102f \u1021\u1019\u103c\u1014\u103a\u101b\u101a\u1030\u1015\u102b"),
    ),
  ),
)

/**
 * Hosts the carousel and owns its page index, which starts at 0 and is kept within
 * introPages.indices by every path that changes it. onFinished runs from the last page's Continue
 * button or from Skip on any page.
 */
@Composable
internal fun OneHealthOnboarding(onFinished: () -> Unit) {
  // rememberSaveable keeps the current page across configuration changes, so a rotation does not
  // send the user back to the first page.
  val page = rememberSaveable { mutableIntStateOf(0) }
  // Safe to index directly because swipes and the button check the bounds, and the indicators only
  // pass existing indices.
  val current = introPages[page.intValue]
  // Myanmar headings are set at 22sp instead of 27sp, and IntroText also gives that script taller
  // line heights.
  val myanmar = LocalLanguage.current == "my"
  val scroll = rememberScrollState()
  // Keyed on the page, so each page change scrolls the column back to the top and a new page never
  // opens partway down.
  LaunchedEffect(page.intValue) { scroll.scrollTo(0) }
  // Back steps to the previous page while one exists; on page 0 the handler is disabled and back
  // falls through to whatever handles it next.
  BackHandler(enabled = page.intValue > 0) { page.intValue -= 1 }

  BoxWithConstraints(
    modifier = Modifier.fillMaxSize()
      .background(Brush.verticalGradient(listOf(Color(0xFFE8F8FF), Color.White, Color(0xFFDDF9FC))))
      .statusBarsPadding()
      .navigationBarsPadding(),
  ) {
    // Horizontal swipe distance accumulated across drag events.
    var drag = 0f
    // The drag counter above is a plain local that is not remembered. Keying pointerInput on the
    // page restarts the detector after each page change, and the restarted detector closes over
    // the counter from the latest composition.
    Column(
      modifier = Modifier.fillMaxSize().verticalScroll(scroll)
        .pointerInput(page.intValue) {
          // Horizontal movement accumulates in drag until it passes 72 px either way; the counter
          // resets after a page change and whenever the finger lifts. For example, deltas of -30,
          // -30 and -20 sum to -80 and advance one page, while -30 and -30 followed by a lift only
          // reset the counter.
          detectHorizontalDragGestures(
            onDragEnd = { drag = 0f },
            onHorizontalDrag = { change, amount ->
              change.consume()
              drag += amount
              when {
                // A leftward swipe advances, but never past the last page.
                drag < -72f && page.intValue < introPages.lastIndex -> {
                  page.intValue += 1
                  drag = 0f
                }
                // A rightward swipe goes back, but never before page 0.
                drag > 72f && page.intValue > 0 -> {
                  page.intValue -= 1
                  drag = 0f
                }
              }
            },
          )
        },
    ) {
      // The art id is passed in, but the header draws only the logo and the language picker.
      IntroHeader(current.art)
      // Crops the source rectangle at (0, 205), 941 by 670 pixels, out of the page bitmap. The box
      // height is 0.712 of the available width, and 670 / 941 is 0.712 to three places, so the
      // crop is stretched to nearly its own proportions.
      IntroArt(current.art, 0, 205, 941, 670, Modifier.fillMaxWidth().height(this@BoxWithConstraints.maxWidth * 0.712f))
      // Tapping a dot jumps straight to that page, skipping any pages in between.
      IntroIndicators(page.intValue, { page.intValue = it }, Modifier.fillMaxWidth().padding(vertical = 10.dp))
      Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Heading and emphasis are two separate centered lines drawn in different colours.
        IntroText(current.heading.value(), if (myanmar) 22f else 27f, IntroInk, bold = true)
        IntroText(current.emphasis.value(), if (myanmar) 22f else 27f, Color(0xFF006173), bold = true)
        Spacer(Modifier.height(10.dp))
        IntroText(current.body.value(), 13f, Color(0xFF5D6570))
      }
      Spacer(Modifier.height(14.dp))
      Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)
          .background(Color.White.copy(alpha = .78f), RoundedCornerShape(24.dp))
          .border(1.dp, Color.White, RoundedCornerShape(24.dp))
          .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // The icon depends on both page and slot. Page 0's first slot shows a location pin, page
        // 1's first shows a blood icon in red, any other first slot shows a person, and every
        // second slot shows a shield. On page 2, for example, index 0 falls through to Person.
        current.signals.forEachIndexed { index, signal ->
          val icon = when {
            page.intValue == 0 && index == 0 -> Icons.Outlined.LocationOn
            page.intValue == 1 && index == 0 -> Icons.Outlined.Bloodtype
            index == 0 -> Icons.Outlined.Person
            else -> Icons.Outlined.HealthAndSafety
          }
          // Slots share the row equally through weight(1f). They use the horizontal layout and are
          // red only for page 1's first slot.
          IntroSignal(
            copy = signal,
            icon = icon,
            modifier = Modifier.weight(1f),
            vertical = false,
            red = page.intValue == 1 && index == 0,
          )
        }
      }
      Spacer(Modifier.height(16.dp))
      // The gradient and border are drawn by modifiers outside the button shape, and the
      // transparent container lets them show through. Clicking advances one page, or finishes once
      // the last page is showing.
      Button(
        onClick = { if (page.intValue < introPages.lastIndex) page.intValue += 1 else onFinished() },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).heightIn(min = 54.dp).background(IntroGradient, CircleShape).border(1.5.dp, Color(0xFF9DF9F1), CircleShape),
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
      ) {
        // The label changes on the last page to show that the next tap leaves the carousel.
        val label = if (page.intValue == introPages.lastIndex) {
          IntroCopy("Continue to sign in", "\u1021\u1000\u1031\u102c\u1004\u1037\u103a\u101d\u1004\u103a\u101b\u1014\u103a \u1006\u1000\u103a\u101e\u103d\u102c\u1038\u1019\u100a\u103a").value()
        } else IntroCopy("Continue", "\u1006\u1000\u103a\u101c\u1000\u103a\u101e\u103d\u102c\u1038\u1019\u100a\u103a").value()
        IntroText(label, 17f, Color.White, bold = true)
        Spacer(Modifier.width(12.dp))
        Icon(Icons.Outlined.ArrowForward, null, modifier = Modifier.size(26.dp), tint = Color.White)
      }
      // Skip ends onboarding at once from any page, with no confirmation.
      TextButton(
        onClick = onFinished,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(vertical = 4.dp),
      ) { IntroText(IntroCopy("Skip", "ကျော်ရန်").value(), 15f, IntroMuted, bold = true) }
      Spacer(Modifier.height(8.dp))
    }
  }
}

/**
 * Draws one text block sized in sp with an optional bold weight and center or start alignment.
 */
@Composable
internal fun IntroText(text: String, size: Float, color: Color, bold: Boolean = false, centered: Boolean = true) {
  val myanmar = LocalLanguage.current == "my"
  // The line height scales with the font size: ×1.42 for bold my text, ×1.56 for regular my text
  // and ×1.22 for any other language. A 27sp English heading gets 32.94sp lines, and a 22sp bold
  // my heading gets 31.24sp.
  Text(
    text = text,
    color = color,
    fontSize = size.sp,
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    textAlign = if (centered) TextAlign.Center else TextAlign.Start,
    lineHeight = ((if (myanmar) if (bold) 1.42f else 1.56f else 1.22f) * size).sp,
  )
}

/**
 * Draws a pixel rectangle of a drawable, starting at (x, y) with the given width and height,
 * stretched to fill whatever size the modifier gives the canvas.
 */
@Composable
private fun IntroArt(resource: Int, x: Int, y: Int, width: Int, height: Int, modifier: Modifier) {
  val image = ImageBitmap.imageResource(resource)
  // The empty clearAndSetSemantics block hides the decorative art from accessibility services.
  Canvas(modifier.clearAndSetSemantics {}) {
    // The canvas size in floating-point pixels is truncated with toInt, so the destination can
    // fall up to one pixel short of the canvas edge.
    drawImage(image, srcOffset = IntOffset(x, y), srcSize = IntSize(width, height), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
  }
}

/**
 * Top bar with the logo on the left and a two-option language switch on the right.
 */
@Composable
private fun IntroHeader(resource: Int) {
  val language = LocalLanguage.current
  val setLanguage = LocalSetLanguage.current
  Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
    Image(
      painter = painterResource(R.drawable.onehealth_logo_cropped),
      contentDescription = "OneHealth. All your health, one app",
      modifier = Modifier.width(150.dp).height(48.dp),
      contentScale = ContentScale.Fit,
    )
    // The weighted spacer takes up the leftover width and pushes the language pill to the end of
    // the row.
    Spacer(Modifier.weight(1f))
    Row(
      modifier = Modifier.background(Color.White.copy(alpha = .82f), CircleShape).border(1.dp, Color.White, CircleShape).padding(3.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(Icons.Outlined.Language, null, modifier = Modifier.padding(start = 5.dp).size(18.dp), tint = IntroInk)
      // Each option calls setLanguage with its code. The option whose code equals the current
      // language gets a teal fill, white text and the selected semantics flag, so exactly one
      // option is highlighted only when the language is en or my.
      listOf("en" to "English", "my" to "\u1019\u103c\u1014\u103a\u1019\u102c").forEach { (code, label) ->
        TextButton(
          onClick = { setLanguage(code) },
          modifier = Modifier.heightIn(min = 42.dp).semantics { selected = language == code },
          shape = CircleShape,
          colors = ButtonDefaults.textButtonColors(containerColor = if (language == code) IntroTeal else Color.Transparent),
          contentPadding = PaddingValues(horizontal = 9.dp, vertical = 4.dp),
        ) { Text(label, color = if (language == code) Color.White else IntroMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp) }
      }
    }
  }
}

/**
 * Draws one tappable dot per page. When numbered is true it adds a "page / total" counter and
 * widens every dot; otherwise only the active dot is widened.
 */
@Composable
private fun IntroIndicators(page: Int, choose: (Int) -> Unit, modifier: Modifier, numbered: Boolean = false) {
  Row(modifier, horizontalArrangement = if (numbered) Arrangement.Start else Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
    if (numbered) {
      // Page numbers are shown from 1, so index 0 reads "1 / 3".
      Text("${page + 1} / ${introPages.size}", color = IntroMuted, fontSize = 12.sp)
      Spacer(Modifier.width(12.dp))
    }
    introPages.indices.forEach { index ->
      val width by animateDpAsState(if (index == page || numbered) 22.dp else 7.dp, label = "intro indicator")
      Box(
        Modifier.width(32.dp).height(28.dp).clickable { choose(index) }.semantics { contentDescription = "Intro page ${index + 1} of ${introPages.size}"; selected = page == index },
        contentAlignment = Alignment.Center,
      ) {
      // Inactive dots use a two-stop gradient of one colour, so both branches of the expression
      // are a Brush.
      Box(Modifier.width(width).height(7.dp).background(if (index == page) IntroGradient else Brush.horizontalGradient(listOf(Color(0xFFCCDDE3), Color(0xFFCCDDE3))), CircleShape))
      }
    }
  }
}

/**
 * Shows an icon with a title and a subtitle. vertical stacks them and centers the text with
 * smaller sizes, and red switches the accent from teal to red for the icon tint and its faint
 * circular backdrop.
 */
@Composable
private fun IntroSignal(copy: Pair<IntroCopy, IntroCopy>, icon: ImageVector, modifier: Modifier, vertical: Boolean, red: Boolean) {
  val accent = if (red) Color(0xFFF11C50) else IntroTeal
  // The content is built once as a lambda so the Column and Row branches below share the same
  // children.
  val body: @Composable () -> Unit = {
    Icon(icon, null, modifier = Modifier.size(36.dp).background(accent.copy(alpha = .10f), CircleShape).padding(7.dp), tint = accent)
    Spacer(if (vertical) Modifier.height(6.dp) else Modifier.width(8.dp))
    Column(horizontalAlignment = if (vertical) Alignment.CenterHorizontally else Alignment.Start) {
      IntroText(copy.first.value(), if (vertical) 10f else 12f, IntroInk, bold = true, centered = vertical)
      Spacer(Modifier.height(3.dp))
      IntroText(copy.second.value(), if (vertical) 9f else 10f, IntroMuted, centered = vertical)
    }
  }
  // Only the outer container differs: a Column stacks the icon above the text, and a Row puts it
  // beside the text.
  if (vertical) Column(modifier.padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) { body() }
  else Row(modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) { body() }
}

/**
 * Draws a column of tinted rows, each with an icon and a fixed label; the labels have no en
 * counterpart and do not change with the language.
 */
@Composable
private fun IntroServices(modifier: Modifier) {
  val labels = listOf(
    "\u1006\u1031\u1038\u101b\u102f\u1036\u1014\u103e\u1004\u1037\u103a \u1006\u1031\u1038\u1001\u1014\u103a\u1038",
    "\u1021\u101b\u1031\u1038\u1015\u1031\u102b\u103a",
    "\u101e\u103d\u1031\u1038\u101d\u1014\u103a\u1006\u1031\u102c\u1004\u103a\u1019\u103e\u102f",
    "\u1021\u102c\u1019\u1001\u1036",
    "\u1015\u101b\u101f\u102d\u1010\u1014\u103e\u1004\u1037\u103a \u1000\u101a\u103a\u1006\u101a\u103a\u101b\u1031\u1038",
  )
  // Icons are matched to labels by position, so both lists must stay the same length; each
  // currently has five entries.
  val icons = listOf(Icons.Outlined.LocalHospital, Icons.Outlined.Emergency, Icons.Outlined.Bloodtype, Icons.Outlined.HealthAndSafety, Icons.Outlined.Favorite)
  Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
    labels.forEachIndexed { index, label ->
      Row(Modifier.fillMaxWidth().background(Color(0xFFF1FBFF), RoundedCornerShape(14.dp)).padding(9.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icons[index], null, modifier = Modifier.size(24.dp), tint = IntroTeal)
        Spacer(Modifier.width(7.dp))
        Text(label, color = IntroInk, fontSize = 10.sp, fontWeight = FontWeight.Bold, lineHeight = 17.sp)
      }
    }
  }
}

/**
 * Must be called from a composable because it reads LocalLanguage. Only the exact code "my"
 * selects the my string, so "en" or any other code yields the English text.
 */
@Composable
internal fun IntroCopy.value(): String = if (LocalLanguage.current == "my") my else en
