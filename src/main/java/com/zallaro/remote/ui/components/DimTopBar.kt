/*
 * Builds the shared top bar: a column that paints the background behind the status bar, then a
 * fixed-height custom Layout holding a leading slot, a title block and a trailing slot. The
 * measure policy measures both side slots first. It then reserves the wider one's width on both
 * edges and gives the title what remains, so the title stays centered on the full bar width
 * whatever the sides hold. DimBackButton wraps DimIconButton with a fixed left-arrow icon.
 */
package com.zallaro.remote.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import kotlin.math.max

/**
 * Bar height without a subtitle; the Layout switches to the taller value only when a subtitle row
 * is actually drawn.
 */
private val topBarContentHeight = 52.dp
private val topBarContentHeightWithSubtitle = 64.dp
private val topBarSideSlotWidth = 44.dp

/**
 * App-wide top bar with a centered title, optional subtitle, navigation icon and actions slots,
 * drawn below the status bar inset.
 */
@Composable
public fun DimTopBar(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    titleContent: (@Composable () -> Unit)? = null,
    navigationIcon: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
    backgroundColor: Color = DimTheme.colors.background,
    showDivider: Boolean = true
) {
    // A custom titleContent replaces the built-in title column, so the subtitle is ignored and the
    // bar keeps the shorter height; a null or blank subtitle also counts as absent.
    val hasSubtitle = titleContent == null && !subtitle.isNullOrBlank()
    val horizontalInset = DimTheme.spacing.sm

    // background comes before statusBarsPadding, so the color also fills the area behind the
    // status bar while the slots start below it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .statusBarsPadding()
    ) {
        // The measure policy reads children by position (0 leading box, 1 title, 2 trailing box),
        // so this emission order must be kept.
        Layout(
            content = {
                /*
                 * Leading and trailing get a minimum 44.dp slot so the centered title
                 * keeps the same axis whatever the side content is.
                 */
                Box(
                    modifier = Modifier.widthIn(min = topBarSideSlotWidth),
                    contentAlignment = Alignment.CenterStart
                ) {
                    navigationIcon?.invoke()
                }
                if (titleContent != null) {
                    titleContent()
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        DimText(
                            text = title,
                            style = DimTheme.type.headline.copy(textAlign = TextAlign.Center),
                            color = DimTheme.colors.foreground,
                            modifier = Modifier.fillMaxWidth(),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (hasSubtitle) {
                            DimText(
                                text = subtitle.orEmpty(),
                                style = DimTheme.type.caption.copy(textAlign = TextAlign.Center),
                                color = DimTheme.colors.mutedForeground,
                                modifier = Modifier.fillMaxWidth(),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                Box(
                    modifier = Modifier.widthIn(min = topBarSideSlotWidth),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    actions?.invoke()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(if (hasSubtitle) topBarContentHeightWithSubtitle else topBarContentHeight),
            measurePolicy = remember(horizontalInset) {
                // Keyed on the inset, so the same policy object is reused across recompositions
                // and rebuilt only when the spacing value changes.
                MeasurePolicy { measurables, constraints ->
                    val horizontalInsetPx = horizontalInset.roundToPx()
                    val sideSlotTotalPx = horizontalInsetPx * 2
                    // Each side may take at most half the width left after both insets, clamped at
                    // 0 so a very narrow bar never yields a negative max width.
                    val maxSidePanelWidth = max((constraints.maxWidth - sideSlotTotalPx) / 2, 0)
                    val sideConstraints = constraints.copy(
                        minWidth = 0,
                        maxWidth = maxSidePanelWidth,
                        minHeight = 0
                    )
                    val leadingPlaceable = measurables[0].measure(sideConstraints)
                    val trailingPlaceable = measurables[2].measure(sideConstraints)
                    // The wider side is reserved on both edges, so the title's free span is
                    // symmetric about the center even when only one side has content.
                    val sideSlotWidth = max(leadingPlaceable.width, trailingPlaceable.width)
                    // For example, with a width of 400px, an inset of 8px, a 44px leading slot and
                    // a 100px trailing slot, the sides are capped at 192px, sideSlotWidth is 100
                    // and the title may be at most 400 - 16 - 200 = 184px wide.
                    val titleMaxWidth = max(
                        constraints.maxWidth - sideSlotTotalPx - sideSlotWidth * 2,
                        0
                    )
                    val titlePlaceable = measurables[1].measure(
                        constraints.copy(minWidth = 0, maxWidth = titleMaxWidth, minHeight = 0)
                    )
                    // The height modifier fixes maxHeight at 52.dp or 64.dp, and each child is
                    // centered vertically within it.
                    val height = constraints.maxHeight
                    layout(constraints.maxWidth, height) {
                        // placeRelative mirrors these x positions in right-to-left layouts, so the
                        // leading and trailing slots swap sides there.
                        leadingPlaceable.placeRelative(
                            horizontalInsetPx,
                            (height - leadingPlaceable.height) / 2
                        )
                        // Centering uses the full width rather than the gap between slots: with
                        // the numbers above, a 184px title spans x 108 to 292, ending exactly
                        // where the trailing slot begins at 400 - 8 - 100 = 292.
                        titlePlaceable.placeRelative(
                            (constraints.maxWidth - titlePlaceable.width) / 2,
                            (height - titlePlaceable.height) / 2
                        )
                        trailingPlaceable.placeRelative(
                            constraints.maxWidth - horizontalInsetPx - trailingPlaceable.width,
                            (height - trailingPlaceable.height) / 2
                        )
                    }
                }
            }
        )
    }
}

/** Back button showing a left arrow icon. */
@Composable
public fun DimBackButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Passes the caller's click handler and modifier through unchanged; only the icon and the
    // accessibility label are fixed here.
    DimIconButton(icon = DimIcons.arrowLeft, contentDescription = "返回", onClick = onClick, modifier = modifier)
}
