/*
 * Chooses whether the latest history window is replaced or merged.
 */
package com.zallaro.remote.data

enum class HistoryApplyMode {
    REPLACE_LATEST_WINDOW,
    MERGE_LATEST_WINDOW
}
