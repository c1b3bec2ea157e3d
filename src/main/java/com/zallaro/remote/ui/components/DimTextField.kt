/*
 * Draws two themed text-entry visuals: an editable field built on the Material3 OutlinedTextField,
 * and a static bordered box that only shows placeholder text. The editable field keeps no state of
 * its own. The caller owns the value and gets each edit through onValueChange. Colors, type and
 * shapes all come from DimTheme, so both visuals follow the current theme.
 */
package com.zallaro.remote.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.theme.DimTheme

/**
 * Themed text input.
 *
 * @param transparent  When true the container background is transparent.
 */
@Composable
fun DimTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    enabled: Boolean = true,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: () -> Unit = {},
    transparent: Boolean = false,
    keyboardPassword: Boolean = false,
) {
    val colors = DimTheme.colors
    // When transparent is true, the same transparent color fills the focused, unfocused and
    // disabled containers, so the parent background shows through in every state; otherwise
    // surfaceAlt is used.
    val containerColor = if (transparent) Color.Transparent else colors.surfaceAlt
    // The body style is copied with the foreground color so typed text uses the theme's text
    // color.
    val textStyle = DimTheme.type.body.copy(color = colors.foreground)
    // Because every border color is transparent, this lg shape is only visible through the
    // container fill.
    val shape = DimTheme.shapes.lg

    // The caller's modifier is passed through unchanged. The default maxLines is 1 when singleLine
    // is true and unbounded otherwise, so a clamp such as minLines 5 with maxLines 3 gives 3, and
    // minLines 0 gives 1. The Done, Go, Search and Send actions all call onImeAction; other IME
    // actions keep their default handling.
    OutlinedTextField(
        modifier = modifier,
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        textStyle = textStyle,
        singleLine = singleLine,
        // Single-line fields always use one line; otherwise minLines is clamped to 1..maxLines.
        minLines = if (singleLine) 1 else minLines.coerceIn(1, maxLines),
        maxLines = maxLines,
        placeholder = {
            Text(placeholder, color = colors.mutedForeground, style = DimTheme.type.body)
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = if (keyboardPassword) KeyboardType.Password else KeyboardType.Unspecified,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(
            onDone = { onImeAction() },
            onGo = { onImeAction() },
            onSearch = { onImeAction() },
            onSend = { onImeAction() },
        ),
        shape = shape,
        colors = OutlinedTextFieldDefaults.colors(
            // Text + cursor
            focusedTextColor     = colors.foreground,
            unfocusedTextColor   = colors.foreground,
            disabledTextColor    = colors.mutedForeground,
            focusedContainerColor   = containerColor,
            unfocusedContainerColor = containerColor,
            disabledContainerColor  = containerColor,
            cursorColor = colors.primary,
            // No border
            focusedBorderColor    = Color.Transparent,
            unfocusedBorderColor  = Color.Transparent,
            disabledBorderColor   = Color.Transparent,
        ),
    )
}


// ---------------------------------------------------------------------------
// DimInput — static placeholder-style input with border
// ---------------------------------------------------------------------------

/**
 * Non-interactive bordered input that only shows a placeholder.
 */
@Composable
fun DimInput(
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // This box uses surface and the sm shape, unlike the editable field's surfaceAlt and lg.
    val colors = DimTheme.colors
    // clip comes before background so the fill follows the rounded sm corners. The border repeats
    // the same shape so its stroke matches them. padding comes last, so it insets the text rather
    // than the border. fillMaxWidth comes after the caller's modifier, so the box takes the full
    // width available.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(DimTheme.shapes.sm)
            .background(colors.surface)
            .border(BorderStroke(1.dp, colors.border), DimTheme.shapes.sm)
            .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm + 2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder uses the same muted color and body style as the editable field's
        // placeholder, so the two look alike.
        DimText(
            placeholder,
            style = DimTheme.type.body,
            color = colors.mutedForeground,
        )
    }
}
