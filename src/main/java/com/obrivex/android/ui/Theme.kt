/*
 * Builds the app's Material 3 setup: light and dark colour schemes, shapes from AppCorners, popup
 * and menu styling, and ObriVexTheme, which wraps all UI content. ObriVexTheme first configures
 * media image loading, then applies LightColors with AppShapes. Inside that, it provides a null
 * ripple configuration and a Density whose font scale multiplies the system value by the user
 * setting. The popup helpers branch on isAppDarkTheme, which returns false, so their light values
 * apply.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.MenuItemColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

// 橙黄两级：primary 橙色做互动主色，tertiary 黄色做强调副色。
internal val VitalOrange = Color(0xFFFF9C00)
/**
 * A lighter orange that serves as primary only in DarkColors, where VitalOrange would be the light
 * scheme's value.
 */
private val VitalOrangeDark = Color(0xFFFFB13A)
internal val VitalYellow = Color(0xFFFFD000)

/**
 * Surface containers are mostly plain white here, with High and Highest reusing canvas and
 * surfaceMuted from AppPalette.
 */
private val LightColors = lightColorScheme(
    primary = VitalOrange,
    onPrimary = AppPalette.textPrimary,
    primaryContainer = AppPalette.accentSoft,
    onPrimaryContainer = AppPalette.textPrimary,
    secondary = AppPalette.textSecondary,
    tertiary = VitalYellow,
    background = AppPalette.canvas,
    onBackground = AppPalette.textPrimary,
    surface = AppPalette.surface,
    onSurface = AppPalette.textPrimary,
    surfaceVariant = AppPalette.surfaceMuted,
    onSurfaceVariant = AppPalette.textSecondary,
    surfaceDim = Color(0xFFF1F1F1),
    // error 用专用危险红。
    error = AppPalette.danger,
    errorContainer = AppPalette.dangerSoft,
    onErrorContainer = Color(0xFF8E1B15),
    outline = AppPalette.divider,
    surfaceBright = Color.White,
    surfaceContainer = Color.White,
    surfaceContainerHigh = AppPalette.canvas,
    surfaceContainerHighest = AppPalette.surfaceMuted,
    surfaceContainerLow = Color.White,
    surfaceContainerLowest = Color.White,
)

/**
 * Surface container tones rise step by step from Lowest up to Highest, which keeps layered cards
 * distinguishable on the dark background.
 */
private val DarkColors = darkColorScheme(
    primary = VitalOrangeDark,
    onPrimary = Color(0xFF050806),
    primaryContainer = Color(0xFF4A2700),
    onPrimaryContainer = Color(0xFFFFE6C2),
    secondary = Color(0xFF9AA3B7),
    tertiary = VitalYellow,
    background = Color(0xFF071018),
    onBackground = Color(0xFFE9ECF4),
    surface = Color(0xFF111B24),
    onSurface = Color(0xFFE9ECF4),
    surfaceVariant = Color(0xFF19303A),
    onSurfaceVariant = Color(0xFFA7AEBF),
    surfaceDim = Color(0xFF0C151D),
    // 错误语义由专用危险红承接。
    error = Color(0xFFFF6B6F),
    errorContainer = Color(0xFF4A1416),
    onErrorContainer = Color(0xFFFFD9DA),
    outline = Color(0xFF323A4D),
    surfaceBright = Color(0xFF1E2B35),
    surfaceContainer = Color(0xFF14212B),
    surfaceContainerHigh = Color(0xFF1A2A35),
    surfaceContainerHighest = Color(0xFF20323E),
    surfaceContainerLow = Color(0xFF0F1921),
    surfaceContainerLowest = Color(0xFF091219),
)

// M3 形状取自 AppCorners，组件默认形状随之变化。
private val AppShapes = AppCorners.material

/**
 * The light value is white with alpha byte F6 (246/255, about 96%), so content behind a popup
 * shows through only faintly.
 */
@Composable
internal fun appPopupContainerColor(): Color =
    if (isAppDarkTheme()) Color(0xE61E2B35) else Color(0xF6FFFFFF)

/**
 * Produces a 1 dp outline; in light mode it uses the divider colour at 82% alpha.
 */
@Composable
internal fun appPopupBorder(): BorderStroke =
    BorderStroke(1.dp, if (isAppDarkTheme()) Color(0xFF344958) else AppPalette.divider.copy(alpha = 0.82f))

/**
 * Disabled text fades onSurfaceVariant to 42% alpha and disabled icons to 34%, while trailing
 * icons take AppPalette.accent rather than a scheme colour.
 */
@Composable
internal fun appDropdownMenuItemColors(): MenuItemColors =
    MenuDefaults.itemColors(
        textColor = MaterialTheme.colorScheme.onSurface,
        leadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        trailingIconColor = AppPalette.accent,
        disabledTextColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.42f),
        disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.34f),
        disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.34f),
    )

/**
 * Because fontScale is collected as State, changing the setting recomposes the tree with the new
 * Density.
 */
@Composable
internal fun ObriVexTheme(content: @Composable () -> Unit) {
    // 配置媒体图片加载。
    ConfigureMediaImages()
    // 用户字体倍率经 Density 注入给 Compose 单位（dp/sp），所有 sp 字号与 dp 尺寸同倍缩放。
    val fontScale by AppSettings.fontScale.collectAsState()
    // The incoming Density is read before it is overridden so the user factor multiplies the
    // system scale; for example, 1.15 × 1.2 gives 1.38.
    val base = LocalDensity.current
    // Always passes LightColors, which matches isAppDarkTheme returning false.
    MaterialTheme(colorScheme = LightColors, shapes = AppShapes) {
        // 全局去掉波纹：RippleConfiguration 设为 null 即关闭水波。
        androidx.compose.runtime.CompositionLocalProvider(
            LocalRippleConfiguration provides null,
            LocalDensity provides Density(base.density, fontScale = base.fontScale * fontScale),
            content = content,
        )
    }
}

/** 应用始终使用浅色主题。 */
@Composable
internal fun isAppDarkTheme(): Boolean = false
