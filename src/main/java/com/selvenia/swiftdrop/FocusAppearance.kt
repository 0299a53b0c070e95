/*
 * Width and focus styling helpers that change layout only when the device is in television UI
 * mode. isTelevision reads the UI mode from the current configuration. The two width helpers use
 * it to cap widths on TV and apply no cap elsewhere. focusOutline draws a rounded border while its
 * element holds focus.
 */
package com.selvenia.swiftdrop

import android.content.res.Configuration
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

@Composable
fun isTelevision(): Boolean {
    val configuration = LocalConfiguration.current
    // The mask keeps only the type bits, so other flags in uiMode, such as night mode, don't
    // affect the comparison.
    return configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
}

/**
 * composed gives each element that uses this modifier its own remembered focus flag, so one
 * button's focus never outlines another.
 */
fun Modifier.focusOutline(): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(16.dp)
    onFocusChanged { focused = it.isFocused }.then(
        if (focused) {
            Modifier.border(
                width = 3.dp,
                color = MaterialTheme.colorScheme.onSurface,
                shape = shape
            )
        } else {
            Modifier
        }
    )
}

@Composable
fun actionButtonModifier(): Modifier {
    // widthIn comes before fillMaxWidth, so filling stops at the cap. On a 960dp-wide TV the
    // button is 320dp wide, while on a phone it spans the full width.
    val largeWidthBase = if (isTelevision()) Modifier.widthIn(max = 320.dp) else Modifier
    return largeWidthBase
        .fillMaxWidth()
        .focusOutline()
}

@Composable
fun televisionContentModifier(): Modifier = if (isTelevision()) {
    Modifier.widthIn(max = 600.dp)
} else Modifier
