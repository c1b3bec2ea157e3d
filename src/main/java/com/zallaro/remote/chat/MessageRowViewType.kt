/*
 * Four row view kinds, IMAGE, RICH, COMPACT and CHROME, with no behaviour of their own.
 */
package com.zallaro.remote.chat

enum class MessageRowViewType { IMAGE, RICH, COMPACT, CHROME }
