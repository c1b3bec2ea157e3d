/*
 * Gives every item a null content type, so all rows share one type.
 */
package com.zallaro.remote.chat

internal val ItemsDefaultContentType: (Any?) -> Nothing? = { _ -> null }
