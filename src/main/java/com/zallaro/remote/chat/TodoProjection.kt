package com.zallaro.remote.chat

data class TodoProjection(
  val sourceItemId: String,
  val todos: List<TodoUi>,
)
