/*
 * Holds a catalog of vector icons as a singleton whose properties each build their ImageVector on
 * first read and reuse it afterwards. Callers read a property such as DimIcons.send, and the
 * object only forwards to a builder call of the same name. The drawing itself lives in those
 * builders, and the object keeps no mutable state of its own.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Kotlin creates this object once, on first access, but that does not build the icons: each
 * property's lazy delegate runs its builder only when that property is first read, so icons that
 * are never read are never built.
 */
object DimIcons {
    /**
     * Default lazy is synchronized, so if two threads read send at once the builder runs once and
     * both get the same ImageVector; if the builder throws, the next read tries again.
     */
    val send: ImageVector by lazy { send() }
    val arrowLeft: ImageVector by lazy { arrowLeft() }
    val circle: ImageVector by lazy { circle() }
    val wrench: ImageVector by lazy { wrench() }
    val check: ImageVector by lazy { check() }
    val x: ImageVector by lazy { x() }
    val shieldAlert: ImageVector by lazy { shieldAlert() }
    val plus: ImageVector by lazy { plus() }
    val slidersHorizontal: ImageVector by lazy { slidersHorizontal() }
    val chevronsRight: ImageVector by lazy { chevronsRight() }
    val orbit: ImageVector by lazy { orbit() }
    val target: ImageVector by lazy { target() }
    val shield: ImageVector by lazy { shield() }
    val shieldCheck: ImageVector by lazy { shieldCheck() }
    val zap: ImageVector by lazy { zap() }
    val paperclip: ImageVector by lazy { paperclip() }
    val list: ImageVector by lazy { list() }
    val settings: ImageVector by lazy { settings() }
    val moreHorizontal: ImageVector by lazy { moreHorizontal() }
    val messageSquare: ImageVector by lazy { messageSquare() }
    val monitor: ImageVector by lazy { monitor() }
    val monitorOff: ImageVector by lazy { monitorOff() }
    val arrowUp: ImageVector by lazy { arrowUp() }
    val arrowDown: ImageVector by lazy { arrowDown() }
    val copy: ImageVector by lazy { copy() }
    val square: ImageVector by lazy { square() }
    val rotateCw: ImageVector by lazy { rotateCw() }
    val chevronRight: ImageVector by lazy { chevronRight() }
    val home: ImageVector by lazy { home() }
    val folder: ImageVector by lazy { folder() }
    val search: ImageVector by lazy { search() }
    val squarePen: ImageVector by lazy { squarePen() }
    val qrCode: ImageVector by lazy { qrCode() }
    val file: ImageVector by lazy { file() }
    val fileText: ImageVector by lazy { fileText() }
    val image: ImageVector by lazy { image() }
    val camera: ImageVector by lazy { camera() }
    val archive: ImageVector by lazy { archive() }
    val lock: ImageVector by lazy { lock() }
    val table: ImageVector by lazy { table() }
    val presentation: ImageVector by lazy { presentation() }
    val dot: ImageVector by lazy { dot() }
    val signal: ImageVector by lazy { signal() }
    val googleG: ImageVector by lazy { googleG() }
    /**
     * A new icon follows the same pattern: a lazy property that calls a builder returning an
     * ImageVector.
     */
    val zallaRoMark: ImageVector by lazy { zallaRoMark() }
}
