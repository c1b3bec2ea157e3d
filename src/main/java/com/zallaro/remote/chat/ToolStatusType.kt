/*
 * Three states a tool can report: started, completed or failed.
 */
package com.zallaro.remote.chat

enum class ToolStatusType {
  STARTED,
  COMPLETED,
  FAILED,
}
