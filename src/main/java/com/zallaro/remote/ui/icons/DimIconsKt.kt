/*
 * Builds the app's stroke-only vector icons on a 24 by 24 viewport. Every public icon function
 * goes through lucide, which names the vector and fixes its size. Each stroke is added with line,
 * so all icons share the same width, round caps and joins, and no fill. circlePath and
 * shieldOutline are shared shapes that icon blocks can draw. Each icon function builds a new
 * ImageVector on every call.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * The viewport matches the 24 dp default size, so one path unit draws as one dp when the icon is
 * shown at its default size.
 */
private const val VIEWPORT = 24f
/** Lucide-style stroke width on a 24-unit grid. */
private val STROKE_WIDTH = 1.5f

/**
 * The name gets a "DimIcons." prefix, so arrowLeft is named "DimIcons.ArrowLeft". The block adds
 * the paths to the builder before build() freezes them into the vector.
 */
private fun lucide(name: String, block: ImageVector.Builder.() -> Unit): ImageVector =
    ImageVector.Builder(
        name = "DimIcons.$name",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).apply(block).build()

/**
 * Each call adds its own separate path, so the strokes of one icon never join one another. Because
 * the joins are round, the miter limit has no effect.
 */
internal fun ImageVector.Builder.line(pathData: PathBuilder.() -> Unit) {
    addPath(
        pathData = PathBuilder().apply(pathData).nodes,
        fill = null,
        fillAlpha = 1f,
        stroke = SolidColor(Color.Black),
        strokeAlpha = 1f,
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
        strokeLineMiter = 4f,
    )
}

/** The same helpers called with the builder as first argument. */
@JvmName("lineOf")
internal fun line(builder: ImageVector.Builder, pathData: PathBuilder.() -> Unit) = builder.line(pathData)

@JvmName("circlePathOf")
internal fun circlePath(builder: ImageVector.Builder, cx: Float, cy: Float, radius: Float) =
    builder.circlePath(cx, cy, radius)

/** Circle outline in the 24-unit viewport. */
internal fun ImageVector.Builder.circlePath(cx: Float, cy: Float, radius: Float) {
    // The circle is drawn as two half-circle arcs, since an arc whose start and end points are the
    // same draws nothing. For cx 12, cy 12 and radius 10, the path runs from (12,2) to (12,22) and
    // then back to (12,2).
    line {
        moveTo(cx, cy - radius)
        arcTo(radius, radius, 0f, true, false, cx, cy + radius)
        arcTo(radius, radius, 0f, true, false, cx, cy - radius)
        close()
    }
}

/** Shield outline path. */
internal fun ImageVector.Builder.shieldOutline() {
    // The PathBuilder block from shieldOutlinePath is passed straight to line, so it is stroked
    // like every other path.
    line(ShieldOutlinePath)
}

/**
 * The shaft runs along y 12 from x 19 to x 5. The head goes from (12,19) to (5,12) and on to
 * (12,5), so its tip sits at the left end of the shaft.
 */
internal fun arrowLeft(): ImageVector = lucide("ArrowLeft") {
    line {
        moveTo(19f, 12f); horizontalLineTo(5f)
    }
    line {
        moveTo(12f, 19f)
        lineToRelative(-7f, -7f)
        lineToRelative(7f, -7f)
    }
}

/**
 * These functions only pass a name and a drawing block to lucide. All drawing is done by the block
 * functions.
 */
internal fun send(): ImageVector = lucide("Send", SendIconBuilder)
internal fun paperclip(): ImageVector = lucide("Paperclip", PaperclipIcon)
internal fun image(): ImageVector = lucide("Image", ImageIcon)
internal fun file(): ImageVector = lucide("File", FileIcon)
internal fun fileText(): ImageVector = lucide("FileText", FileTextIcon)
/**
 * The first path is the lid, a rectangle from (3,4) to (21,8). The body drops from (5,8) to y 19,
 * rounds radius-2 corners out to (7,21) and (19,19), and rises back to y 8. A slot runs from x 10
 * to x 14 at y 12.
 */
internal fun archive(): ImageVector = lucide("Archive") {
    line {
        moveTo(3f, 4f); horizontalLineToRelative(18f); verticalLineToRelative(4f); horizontalLineTo(3f); close()
    }
    line {
        moveTo(5f, 8f); verticalLineToRelative(11f); arcToRelative(
        2f,
        2f,
        0f,
        false,
        false,
        2f,
        2f
    ); horizontalLineToRelative(10f); arcToRelative(2f, 2f, 0f, false, false, 2f, -2f); verticalLineTo(8f)
    }
    line { moveTo(10f, 12f); horizontalLineToRelative(4f) }
}
internal fun table(): ImageVector = lucide("Table", TableLucide)
internal fun presentation(): ImageVector = lucide("Presentation", PresentationIcon)
internal fun plus(): ImageVector = lucide("Plus", PlusIcon)
internal fun x(): ImageVector = placeholder("X")

internal fun circle(): ImageVector = lucide("Circle", CircleIcon)
internal fun squarePen(): ImageVector = lucide("SquarePen", SquarePenLucide)
internal fun messageSquare(): ImageVector = lucide("MessageSquare", MessageSquareIconBuilder)
internal fun folder(): ImageVector = lucide("Folder", FolderIcon)
internal fun search(): ImageVector = lucide("Search", SearchIconBuilder)

internal fun settings(): ImageVector = lucide("Settings", SettingsIconBuilder)
internal fun chevronRight(): ImageVector = lucide("ChevronRight", ChevronRightIcon)
internal fun check(): ImageVector = lucide("Check", CheckIcon)
internal fun square(): ImageVector = lucide("Square", SquareLucide)
internal fun slidersHorizontal(): ImageVector =
    lucide("SlidersHorizontal", SlidersHorizontalLucide)

internal fun monitor(): ImageVector = lucide("Monitor", MonitorIconBuilder)
internal fun monitorOff(): ImageVector = lucide("MonitorOff", MonitorOffIconBuilder)
internal fun shield(): ImageVector = lucide("Shield", ShieldIconBuilder)
internal fun orbit(): ImageVector = lucide("Orbit", OrbitIconBuilder)
internal fun target(): ImageVector = lucide("Target", TargetLucide)
internal fun shieldAlert(): ImageVector = lucide("ShieldAlert", ShieldAlertIconBuilder)

internal fun qrCode(): ImageVector = lucide("QrCode", QrCodeIcon)
internal fun home(): ImageVector = lucide("Home", HomeIcon)
internal fun lock(): ImageVector = lucide("Lock", LockIconBuilder)
internal fun zap(): ImageVector = placeholder("Zap")
internal fun shieldCheck(): ImageVector = lucide("ShieldCheck", ShieldCheckIconBuilder)
internal fun copy(): ImageVector = lucide("Copy", CopyIcon)
internal fun wrench(): ImageVector = placeholder("Wrench")
internal fun camera(): ImageVector = lucide("Camera", CameraIcon)
internal fun chevronsRight(): ImageVector = lucide("ChevronsRight", ChevronsRightIcon)
internal fun list(): ImageVector = lucide("List", ListIcon)
internal fun moreHorizontal(): ImageVector =
    lucide("MoreHorizontal", MoreHorizontalIconBuilder)
internal fun rotateCw(): ImageVector = lucide("RotateCw", RotateCwIcon)
/**
 * The shaft runs from y 5 to y 19. The head runs from (19,12) to its tip at (12,19) and on to
 * (5,12).
 */
internal fun arrowDown(): ImageVector = lucide("ArrowDown") {
    line { moveTo(12f, 5f); verticalLineTo(19f) }
    line { moveTo(19f, 12f); lineToRelative(-7f, 7f); lineToRelative(-7f, -7f) }
}
/**
 * This is arrowDown mirrored top to bottom, with the shaft drawn upward and the tip at (12,5).
 */
internal fun arrowUp(): ImageVector = lucide("ArrowUp") {
    line { moveTo(12f, 19f); verticalLineTo(5f) }
    line { moveTo(5f, 12f); lineToRelative(7f, -7f); lineToRelative(7f, 7f) }
}

/**
 * Stand-in art for icons that have no drawing: one solid rounded square, filled rather than
 * stroked.
 */
private fun placeholder(name: String): ImageVector = lucide(name) {
    addPath(
        pathData = PathBuilder().apply {
            moveTo(8f, 6f); horizontalLineTo(16f); arcToRelative(2f, 2f, 0f, false, true, 2f, 2f)
            verticalLineTo(16f); arcToRelative(2f, 2f, 0f, false, true, -2f, 2f)
            horizontalLineTo(8f); arcToRelative(2f, 2f, 0f, false, true, -2f, -2f)
            verticalLineTo(8f); arcToRelative(2f, 2f, 0f, false, true, 2f, -2f); close()
        }.nodes,
        fill = SolidColor(Color.Black),
    )
}

internal fun dot(): ImageVector = placeholder("Dot")
internal fun signal(): ImageVector = placeholder("Signal")
internal fun googleG(): ImageVector = placeholder("GoogleG")
internal fun zallaRoMark(): ImageVector = placeholder("ZallaRoMark")
