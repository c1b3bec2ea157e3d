/*
 * Defines a light and a dark color set, one type scale, and default spacing and shapes, and hands
 * them to composables through composition locals. The DimTheme composable installs these values
 * around its content, and only the color set depends on darkTheme. Inside that content, code reads
 * the values through the DimTheme object's getters.
 */
package com.zallaro.remote.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Arguments are positional, so each color binds to the DimColors constructor parameter at the same
 * index, and reordering entries changes the roles they fill.
 */
val LightDimColors = DimColors(
    Color(0xFFF2F2F7),
    Color(0xFFFFFFFF),
    Color(0xFFE9E9EB),
    Color(0x2E3C3C43),
    Color(0xFF000000),
    Color(0x993C3C43),
    Color(0xFF63636A),
    Color(0x4D3C3C43),
    Color(0xFF34C759),
    Color(0xFF157532),
    Color(0xFFFFFFFF),
    Color(0xFF2BB24E),
    Color(0xFF34C759),
    Color(0xFF007AFF),
    Color(0xFFFF9500),
    Color(0xFFFF3B30),
    Color(0xCCFFFFFF),
    Color(0x66FFFFFF),
    Color(0x26000000),
)

/**
 * Must keep the same entry order as LightDimColors so that each index means the same role in both
 * modes.
 */
val DarkDimColors = DimColors(
    Color(0xFF000000),
    Color(0xFF1C1C1E),
    Color(0xFF2C2C2E),
    Color(0x99545458),
    Color(0xFFFFFFFF),
    Color(0x99EBEBF5),
    Color(0xFFAFAFB7),
    Color(0x4DEBEBF5),
    Color(0xFF30D158),
    Color(0xFF30D158),
    Color(0xFFFFFFFF),
    Color(0xFF28BD4E),
    Color(0xFF30D158),
    Color(0xFF0A84FF),
    Color(0xFFFF9F0A),
    Color(0xFFFF453A),
    Color(0xB31E1E22),
    Color(0x0FFFFFFF),
    Color(0x80000000),
)

/**
 * Shared by every style below except mono, which sets FontFamily.Monospace.
 */
private val Sys = FontFamily.Default

/**
 * mono sets no fontWeight, unlike every other role here.
 */
val DimTypography = DimType(
    display = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Bold, fontFamily = Sys, lineHeight = 41.sp),
    title = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = Sys, lineHeight = 28.sp),
    headline = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = Sys, lineHeight = 22.sp),
    body = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Normal, fontFamily = Sys, lineHeight = 23.sp),
    bodyStrong = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = Sys, lineHeight = 23.sp),
    label = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = Sys, lineHeight = 20.sp),
    buttonLabel = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = Sys, lineHeight = 22.sp),
    caption = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = Sys, lineHeight = 18.sp),
    mono = TextStyle(fontSize = 13.sp, fontFamily = FontFamily.Monospace, lineHeight = 18.sp),
)

/**
 * Built from the constructor's default arguments; DimTheme provides this same instance.
 */
val DimSpacingDefault = DimSpacing()
val DimShapesDefault = DimShapes()

/**
 * Outside any DimTheme, readers get DarkDimColors. Static locals cause a change in the provided
 * value to recompose the whole provided subtree rather than only readers.
 */
val LocalDimColors = staticCompositionLocalOf { DarkDimColors }
val LocalDimType = staticCompositionLocalOf { DimTypography }
val LocalDimSpacing = staticCompositionLocalOf { DimSpacingDefault }
val LocalDimShapes = staticCompositionLocalOf { DimShapesDefault }

/** Reads the values of the enclosing DimTheme. */
object DimTheme {
    /**
     * Each getter may only be called from composable code, and returns the nearest provided value
     * or the local's default.
     */
    val colors: DimColors
        @Composable @ReadOnlyComposable get() = LocalDimColors.current
    val type: DimType
        @Composable @ReadOnlyComposable get() = LocalDimType.current
    val spacing: DimSpacing
        @Composable @ReadOnlyComposable get() = LocalDimSpacing.current
    val shapes: DimShapes
        @Composable @ReadOnlyComposable get() = LocalDimShapes.current
}

/**
 * darkTheme defaults to the system setting, read during composition.
 */
@Composable
fun DimTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only the colors depend on darkTheme; type, spacing and shapes are the same in both modes.
    CompositionLocalProvider(
        LocalDimColors provides if (darkTheme) DarkDimColors else LightDimColors,
        LocalDimType provides DimTypography,
        LocalDimSpacing provides DimSpacingDefault,
        LocalDimShapes provides DimShapesDefault,
        content = content,
    )
}
