package com.zallaro.remote.chat

private object ToolDetailTodosProjection : (ToolDetailSectionUi) -> Sequence<TodoUi> {
    override fun invoke(section: ToolDetailSectionUi): Sequence<TodoUi> {
        return section.todos.asSequence()
    }
}
