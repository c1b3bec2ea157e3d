package com.zallaro.remote.remote

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.RemoteProjectListItem(
    index: Int,
    items: List<RemoteProjectUi>,
    visibleProjects: List<RemoteProjectUi>,
    onSelectProject: (RemoteProjectUi) -> Unit
) {
    val project = items[index]
    ProjectRow(item = project, onClick = { onSelectProject(project) })
    // The separator follows a built-in project unless it sits at the last visible index.
    if (project.isBuiltinProject() && index < visibleProjects.lastIndex) {
        BuiltinProjectSeparator()
    }
}
