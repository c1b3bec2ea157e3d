package com.zallaro.remote.data

// 为同一行上的临时卡片生成连续的排序键：`种子 + "#" + 零填充的自增计数器`。
// 种子取自传入的 dbMax；只有在尚未发出过键，或 dbMax 排在上次发出的键之后时，
// 才会重新取种子并把计数器归零。

internal class LiveOrderKey {
    private var seed = ""
    private var counter = 0L
    private var lastIssued = ""

    fun nextAfter(dbMax: String): String {
        // A dbMax that does not sort after the last issued key keeps extending
        // the current seed instead of reseeding.
        if (lastIssued.isEmpty() || dbMax > lastIssued) {
            seed = dbMax
            counter = 0L
        }
        counter += 1
        // Zero-padding to 12 digits keeps string order equal to numeric order, e.g.
        // "#000000000009" sorts before "#000000000010".
        lastIssued = "$seed#${pad(counter)}"
        return lastIssued
    }

    private fun pad(n: Long): String = n.toString().padStart(WIDTH, '0')

    private companion object { const val WIDTH = 12 }
}
