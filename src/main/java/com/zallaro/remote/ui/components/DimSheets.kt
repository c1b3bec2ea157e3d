/*
 * Wraps the Material modal bottom sheet and the Compose dialog in theme shapes and colors. A sheet
 * that is not dismissible is held open in three places: its state refuses to hide, its dismiss
 * request becomes a no-op, and back presses are ignored. Both wrappers hand their content a padded
 * column.
 */
package com.zallaro.remote.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import com.zallaro.remote.ui.theme.DimTheme

/**
 * Modal sheet from the bottom edge. A sheet that is not [dismissible] ignores back presses, scrim
 * taps and drags down; its content must close it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DimBottomSheet(
    onDismiss: () -> Unit = DimBottomSheetNoOp,
    dismissible: Boolean = true,
    scrimColor: Color = DimTheme.colors.scrim,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The sheet opens fully, with no half state. Moves to Hidden are refused unless the sheet is
    // dismissible, which blocks dragging it down.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { dismissible || it != SheetValue.Hidden },
    )
    ModalBottomSheet(
        onDismissRequest = if (dismissible) onDismiss else DimBottomSheetNoOp,
        sheetState = sheetState,
        shape = DimTheme.shapes.xl,
        containerColor = DimTheme.colors.surface,
        scrimColor = scrimColor,
        properties = ModalBottomSheetProperties(shouldDismissOnBackPress = dismissible),
    ) {
        // The bottom padding sits above the navigation-bar inset, so the last row clears the
        // system bar.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = DimTheme.spacing.xl)
                .padding(bottom = DimTheme.spacing.xl)
                .navigationBarsPadding(),
            content = content,
        )
    }
}

/** Centered modal card; back presses and taps outside call [onDismiss]. */
@Composable
fun DimDialog(
    onDismiss: () -> Unit = DimDialogNoOp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With default dialog properties, back presses and outside taps both call onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        // Clipping before the background gives the card rounded corners.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(DimTheme.shapes.lg)
                .background(DimTheme.colors.surface)
                .padding(DimTheme.spacing.xl),
            content = content,
        )
    }
}
