/*
 * Provides the onboarding skip button's content: IntroText showing the two-language IntroCopy's
 * value() at size 14f in IntroMuted.
 */
package com.example.onehealth.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsOnboardingScreen {
    internal val skipForNowButtonContent: @Composable RowScope.() -> Unit = @Composable {
        IntroText(
            IntroCopy("Skip for now", "ယခု ကျော်သွားမည်").value(),
            size = 14f,
            color = IntroMuted,
        )
    }
}
