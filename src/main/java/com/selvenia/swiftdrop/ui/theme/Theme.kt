/*
 * Chooses the app's Material 3 color scheme. When dynamicColor is asked for on Android 12 or
 * later, the scheme comes from the system's dynamic colors. Otherwise it uses the fixed light or
 * dark scheme that darkTheme selects.
 */
package com.selvenia.swiftdrop.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Only primary, secondary and tertiary are set; every other role keeps the Material default for
 * light or dark.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1F5FA8),
    secondary = Color(0xFF4F5F73),
    tertiary = Color(0xFF1F7A4D),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFA5C8FF),
    secondary = Color(0xFFB7C8DE),
    tertiary = Color(0xFF8BD6AA),
)

@Composable
fun SwiftdropTheme(
    darkTheme: Boolean,
    dynamicColor: Boolean,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic colors need Android 12, so on older versions the flag is ignored and the fixed
        // schemes below apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
