/*
 * Draws a horizontal sliders icon into the given ImageVector.Builder as separate line paths: three
 * rows at y 4, 12 and 20, each crossed by a vertical knob tick four units tall.
 * SlidersHorizontalIconLine is added first.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal object SlidersHorizontalLucide : (ImageVector.Builder) -> Unit {
    override fun invoke(lucide: ImageVector.Builder) {
        lucide.line(SlidersHorizontalIconLine)
        lucide.line {
            moveTo(10f, 4f)
            horizontalLineTo(3f)
        }
        lucide.line {
            moveTo(21f, 12f)
            horizontalLineTo(12f)
        }
        // Each row leaves a gap around its knob tick. Row 12, for example, runs from 21 to 12 and
        // from 8 to 3, and its tick sits at x 8.
        lucide.line {
            moveTo(8f, 12f)
            horizontalLineTo(3f)
        }
        lucide.line {
            moveTo(21f, 20f)
            horizontalLineTo(16f)
        }
        lucide.line {
            moveTo(12f, 20f)
            horizontalLineTo(3f)
        }
        lucide.line {
            moveTo(14f, 2f)
            verticalLineTo(6f)
        }
        lucide.line {
            moveTo(8f, 10f)
            verticalLineTo(14f)
        }
        lucide.line {
            moveTo(16f, 18f)
            verticalLineTo(22f)
        }
    }
}
