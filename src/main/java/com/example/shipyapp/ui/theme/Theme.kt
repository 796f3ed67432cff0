/*
 * Picks a Material 3 colour scheme and wraps the content in MaterialTheme. It uses dynamic colours
 * when they are asked for and the device runs API 31 or later, and otherwise uses the stock dark
 * or light scheme chosen by darkTheme.
 */
package com.example.shipyapp.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun ShipyAppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic colours come from the wallpaper on Android 12 and later.
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= 31 -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // Also reached when dynamicColor is true on a device older than API 31.
        darkTheme -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
