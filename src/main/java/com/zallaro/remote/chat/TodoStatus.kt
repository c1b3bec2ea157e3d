package com.zallaro.remote.chat

enum class TodoStatus { PENDING, IN_PROGRESS, COMPLETED }
