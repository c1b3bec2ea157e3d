/*
 * Supplies the lazy-list item body that reports how many files were omitted, passing the noun 个文件
 * to the shared notice.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun ConfirmationFilesOmittedNotice(confirmationFilesOmitted: Int): @Composable LazyItemScope.() -> Unit = {
    OmittedItemsNotice(
        count = confirmationFilesOmitted,
        noun = "个文件",
    )
}
