/*
 * Shared Compose styling pieces for the Dim look: a glass surface modifier, a card, a list row, a
 * divider and a status dot. Each takes its colors, shapes and spacing from DimTheme, so they
 * change along with the theme. Modifier order matters throughout: a shadow comes before the clip
 * so it is not cut off, and the clip comes before the backgrounds so the fills follow the shape.
 */
package com.zallaro.remote.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.theme.DimTheme

/**
 * The signature Dim material: a translucent surface with a thin hairline border +
 * a soft top sheen. Apply to hero cards, sheets and floating surfaces.
 */
fun Modifier.glass(shape: Shape = RectangleShape, shadow: Dp = 0.dp): Modifier = composed {
  val c = DimTheme.colors
  // The shadow is added only when shadow > 0.dp, and uses clip = false so it can spread outside
  // the shape.
  this
    .then(if (shadow > 0.dp) Modifier.shadow(shadow, shape, clip = false) else Modifier)
    .clip(shape)
    .background(c.glass)
    .background(
      brush = Brush.verticalGradient(
        colorStops = arrayOf(0f to c.glassHighlight, 0.55f to Color.Transparent),
      ),
    )
    .border(width = 0.5.dp, color = c.glassHighlight, shape = shape)
}

/** A raised, padded card surface. */
@Composable
fun DimCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
  val c = DimTheme.colors
  // Padding comes after background, so the fill covers the padded area and the content is inset by
  // spacing.lg.
  Column(
    modifier = modifier
      .shadow(elevation = 6.dp, shape = DimTheme.shapes.lg, clip = false, ambientColor = c.scrim, spotColor = c.scrim)
      .clip(DimTheme.shapes.lg)
      .background(c.surface)
      .padding(DimTheme.spacing.lg),
    content = content,
  )
}

/** Standard pressable list row: optional leading slot, title + subtitle, optional trailing slot. */
@Composable
fun DimListItem(
  title: String,
  modifier: Modifier = Modifier,
  subtitle: String? = null,
  titleColor: Color? = null,
  subtitleColor: Color? = null,
  onClick: (() -> Unit)? = null,
  leading: (@Composable () -> Unit)? = null,
  trailing: (@Composable () -> Unit)? = null,
) {
  val c = DimTheme.colors
  // The click is applied before the padding, so the padded area is part of the touch target; when
  // onClick is null, the row is not clickable at all.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .let { if (onClick != null) it.clickable(onClick = onClick) else it }
      .padding(horizontal = DimTheme.spacing.lg, vertical = DimTheme.spacing.md),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (leading != null) {
      leading()
      Spacer(Modifier.width(DimTheme.spacing.md))
    }
    // weight(1f) gives the text the width left over after the leading and trailing slots, which
    // keeps the trailing slot against the end.
    Column(Modifier.weight(1f)) {
      DimText(title, DimTheme.type.body, color = titleColor ?: c.foreground)
      if (subtitle != null) {
        // The 2dp gap is added only when there is a subtitle.
        Spacer(Modifier.height(2.dp))
        DimText(subtitle, DimTheme.type.caption, color = subtitleColor ?: c.mutedForeground)
      }
    }
    if (trailing != null) {
      Spacer(Modifier.width(DimTheme.spacing.md))
      trailing()
    }
  }
}

@Composable
fun DimDivider(modifier: Modifier = Modifier, color: Color = DimTheme.colors.border) {
  // A full-width hairline 0.5dp tall.
  Box(modifier.fillMaxWidth().height(0.5.dp).background(color))
}

/** Small round status dot. */
@Composable
fun StatusDot(color: Color, modifier: Modifier = Modifier, size: Dp = 8.dp) {
  // It is clipped to a circle before the fill, so the default 8dp size gives an 8dp round dot.
  Box(modifier.size(size).clip(CircleShape).background(color))
}
