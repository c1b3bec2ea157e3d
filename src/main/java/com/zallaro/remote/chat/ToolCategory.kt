/*
 * Lists nine tool categories, with UNKNOWN as the final entry.
 */
package com.zallaro.remote.chat

enum class ToolCategory {
  READ,
  EDIT,
  COMMAND,
  SEARCH,
  WEB_SEARCH,
  WEB_FETCH,
  SUBAGENT,
  BROWSER,
  UNKNOWN,
}
