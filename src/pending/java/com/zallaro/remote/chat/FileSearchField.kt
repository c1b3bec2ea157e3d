package com.zallaro.remote.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import com.zallaro.remote.ui.components.DimTextField

internal class FileSearchField(private val searchText: MutableState<String>) : @Composable LazyItemScope.() -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) = DimTextField(
        value = searchText.value,
        onValueChange = { query -> searchText.value = query },
        modifier = Modifier.fillMaxWidth().padding(horizontal = com.zallaro.remote.ui.theme.DimTheme.spacing.md, vertical = com.zallaro.remote.ui.theme.DimTheme.spacing.xs),
        placeholder = "搜索文件",
        singleLine = true,
        imeAction = ImeAction.Search,
    )
}
