package com.selvenia.swiftdrop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is built once and reused, so callers share one lambda instead of creating a new one
 * per recomposition.
 */
internal object `ComposableSingletons$MainActivityKt` {

    internal val `lambda$_1277742036`: @Composable () -> Unit = {
        Text("Webbmottagning")
    }

    /**
     * The RowScope receiver lets these labels fill Row-scoped content slots.
     */
    internal val `lambda$_1133468363`: @Composable RowScope.() -> Unit = {
        Text("Avvisa")
    }

    internal val `lambda$_1959280777`: @Composable RowScope.() -> Unit = {
        Text("Godkänn")
    }

    internal val `lambda$_895939291`: @Composable RowScope.() -> Unit = {
        Text("Stäng")
    }

    internal val `lambda$_1012256729`: @Composable RowScope.() -> Unit = {
        Text("Avbryt överföring")
    }
}
