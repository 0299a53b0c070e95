/*
 * Holds fixed composable lambdas that each render one Swedish label as a Material3 Text, kept in
 * one object so each lambda is created once and shared wherever it is passed.
 */
package com.selvenia.swiftdrop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivityKt {

    /**
     * Has no receiver, so it fits slots typed as a plain composable function.
     */
    internal val webReceivingTitle: @Composable () -> Unit = {
        Text("Webbmottagning")
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this label and the
     * three below can be passed directly as button content.
     */
    internal val rejectText: @Composable RowScope.() -> Unit = {
        Text("Avvisa")
    }

    internal val approveText: @Composable RowScope.() -> Unit = {
        Text("Godkänn")
    }

    internal val closeText: @Composable RowScope.() -> Unit = {
        Text("Stäng")
    }

    internal val cancelTransferText: @Composable RowScope.() -> Unit = {
        Text("Avbryt överföring")
    }
}
