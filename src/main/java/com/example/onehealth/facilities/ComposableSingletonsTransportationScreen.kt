/*
 * Keeps the transportation screen's tab labels, button bodies and dialog title as composable
 * lambdas stored once in an object, so callers pass stable references instead of building new
 * lambdas. All but one of them render fixed English text through TransportText. Button bodies are
 * RowScope extensions, matching the RowScope content slot of Compose buttons. The tab labels and
 * the title take no receiver.
 */
package com.example.onehealth.facilities

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.example.onehealth.core.i18n.UiText

/** Shared text lambdas used by the transportation screen's actions and dialogs. */
internal object ComposableSingletonsTransportationScreen {
    /**
     * Shows the same text as requestTripButtonContent but has no RowScope receiver, so it fits
     * slots that expect a plain composable.
     */
    internal val requestTripTabLabel: @Composable () -> Unit = {
        TransportText("Request a trip")
    }

    internal val myTripsTabLabel: @Composable () -> Unit = {
        TransportText("My transport trips")
    }

    internal val requestTripButtonContent: @Composable RowScope.() -> Unit = {
        TransportText("Request a trip")
    }

    /**
     * This is the only entry here that calls UiText directly instead of TransportText.
     */
    internal val updatePickupLocationButtonContent: @Composable RowScope.() -> Unit = {
        UiText("Update pickup location")
    }

    internal val choosePickupDateTimeButtonContent: @Composable RowScope.() -> Unit = {
        TransportText("Choose pickup date & time")
    }

    internal val findNearbyTransportButtonContent: @Composable RowScope.() -> Unit = {
        TransportText("Find nearby transport")
    }

    internal val saveOnDeviceButtonContent: @Composable RowScope.() -> Unit = {
        TransportText("Save on device")
    }

    internal val refreshTripsButtonContent: @Composable RowScope.() -> Unit = {
        TransportText("Refresh trips")
    }

    internal val callProviderButtonContent: @Composable RowScope.() -> Unit = {
        TransportText("Call provider")
    }

    internal val viewPickupMapButtonContent: @Composable RowScope.() -> Unit = {
        TransportText("View pickup map")
    }

    internal val viewTeamLocationButtonContent: @Composable RowScope.() -> Unit = {
        TransportText("View team location")
    }

    /**
     * This entry and cancelRequestButtonContent render identical text. Because they are separate
     * values, one can be edited without affecting the other.
     */
    internal val confirmCancelRequestButtonContent: @Composable RowScope.() -> Unit = {
        TransportText("Cancel request")
    }

    internal val cancelRequestButtonContent: @Composable RowScope.() -> Unit = {
        TransportText("Cancel request")
    }

    internal val keepRequestButtonContent: @Composable RowScope.() -> Unit = {
        TransportText("Keep request")
    }

    /**
     * Has no receiver, unlike the button bodies, so it can go into a plain composable title slot.
     */
    internal val cancelRequestDialogTitle: @Composable () -> Unit = {
        TransportText("Cancel this transport request?")
    }
}
