package com.zallaro.remote.chat

data class ToolDetailSectionUi(
  val title: String?,
  val lines: List<String>,
  val todos: List<TodoUi>,
)
