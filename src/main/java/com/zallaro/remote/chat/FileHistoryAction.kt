/*
 * Defines the two file-history actions, each with a display label, a confirmation title and a
 * count-based confirmation message.
 */
package com.zallaro.remote.chat

internal enum class FileHistoryAction(val label: String, val confirmTitle: String) {
    Rewind("撤销", "撤销本轮文件改动？"),
    Reapply("重新应用", "重新应用本轮文件改动？")
    ;

    /**
     * The when expression picks the template for this action and inserts fileCount, so a count of
     * 3 puts "3" into the text.
     */
    fun confirmMessage(fileCount: Long): String = when (this) {
        Rewind -> "将把预览中的 $fileCount 个文件恢复到本轮开始前。"
        Reapply -> "将从已保存的撤销状态重新应用 $fileCount 个文件。"
    }
}
