package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each icon is built on its first read rather than when this object loads, so screens pay only for
 * the icons they use.
 */
object DimIcons {
    /**
     * A default lazy is synchronized, so concurrent first reads build the vector once and every
     * caller then gets that same cached instance. If the builder throws, nothing is cached and the
     * next read tries again.
     */
    val Send: ImageVector by lazy { send() }
    val ArrowLeft: ImageVector by lazy { arrowLeft() }
    val Circle: ImageVector by lazy { circle() }
    val Wrench: ImageVector by lazy { wrench() }
    val Check: ImageVector by lazy { check() }
    val X: ImageVector by lazy { x() }
    val ShieldAlert: ImageVector by lazy { shieldAlert() }
    val Plus: ImageVector by lazy { plus() }
    val SlidersHorizontal: ImageVector by lazy { slidersHorizontal() }
    val ChevronsRight: ImageVector by lazy { chevronsRight() }
    val Orbit: ImageVector by lazy { orbit() }
    val Target: ImageVector by lazy { target() }
    val Shield: ImageVector by lazy { shield() }
    val ShieldCheck: ImageVector by lazy { shieldCheck() }
    val Zap: ImageVector by lazy { zap() }
    val Paperclip: ImageVector by lazy { paperclip() }
    val List: ImageVector by lazy { list() }
    val Settings: ImageVector by lazy { settings() }
    val MoreHorizontal: ImageVector by lazy { moreHorizontal() }
    val MessageSquare: ImageVector by lazy { messageSquare() }
    val Monitor: ImageVector by lazy { monitor() }
    val MonitorOff: ImageVector by lazy { monitorOff() }
    val ArrowUp: ImageVector by lazy { arrowUp() }
    val ArrowDown: ImageVector by lazy { arrowDown() }
    val Copy: ImageVector by lazy { copy() }
    val Square: ImageVector by lazy { square() }
    val RotateCw: ImageVector by lazy { rotateCw() }
    val ChevronRight: ImageVector by lazy { chevronRight() }
    val Home: ImageVector by lazy { home() }
    val Folder: ImageVector by lazy { folder() }
    val Search: ImageVector by lazy { search() }
    val SquarePen: ImageVector by lazy { squarePen() }
    val QrCode: ImageVector by lazy { qrCode() }
    val File: ImageVector by lazy { file() }
    val FileText: ImageVector by lazy { fileText() }
    val Image: ImageVector by lazy { image() }
    val Camera: ImageVector by lazy { camera() }
    val Archive: ImageVector by lazy { archive() }
    val Lock: ImageVector by lazy { lock() }
    val Table: ImageVector by lazy { table() }
    val Presentation: ImageVector by lazy { presentation() }
}
