package com.example.onehealth.facilities

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.example.onehealth.core.i18n.UiText

/** Shared text lambdas used by the transportation screen's actions and dialogs. */
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsTransportationScreen {
    /**
     * Plain lambdas like this one fit slots that take no receiver. The RowScope variants below fit
     * row-content slots such as Material 3 button content.
     */
    internal val `lambda$_1162949539`: @Composable () -> Unit = {
        TransportText("Request a trip")
    }

    internal val `lambda$_244604858`: @Composable () -> Unit = {
        TransportText("My transport trips")
    }

    /**
     * Same text as the first lambda, but with a RowScope receiver so it can be passed where row
     * content is required.
     */
    internal val `lambda$501180997`: @Composable RowScope.() -> Unit = {
        TransportText("Request a trip")
    }

    internal val `lambda$_338011159`: @Composable RowScope.() -> Unit = {
        UiText("Update pickup location")
    }

    internal val `lambda$529825427`: @Composable RowScope.() -> Unit = {
        TransportText("Choose pickup date & time")
    }

    internal val `lambda$_149797562`: @Composable RowScope.() -> Unit = {
        TransportText("Find nearby transport")
    }

    internal val `lambda$1299876911`: @Composable RowScope.() -> Unit = {
        TransportText("Save on device")
    }

    internal val `lambda$_1448364429`: @Composable RowScope.() -> Unit = {
        TransportText("Refresh trips")
    }

    internal val `lambda$_1855138296`: @Composable RowScope.() -> Unit = {
        TransportText("Call provider")
    }

    internal val `lambda$_913817963`: @Composable RowScope.() -> Unit = {
        TransportText("View pickup map")
    }

    internal val `lambda$_155639838`: @Composable RowScope.() -> Unit = {
        TransportText("View team location")
    }

    internal val `lambda$_1029305440`: @Composable RowScope.() -> Unit = {
        TransportText("Cancel request")
    }

    internal val `lambda$_1350747800`: @Composable RowScope.() -> Unit = {
        TransportText("Cancel request")
    }

    internal val `lambda$_2136745690`: @Composable RowScope.() -> Unit = {
        TransportText("Keep request")
    }

    /**
     * A plain lambda rather than a RowScope one, so it fits a dialog title slot next to the action
     * labels above.
     */
    internal val `lambda$1386703873`: @Composable () -> Unit = {
        TransportText("Cancel this transport request?")
    }
}
