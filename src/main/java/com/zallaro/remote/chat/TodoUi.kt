package com.zallaro.remote.chat

data class TodoUi(
  val content: String,
  val status: TodoStatus,
  val priority: TodoPriority,
)
