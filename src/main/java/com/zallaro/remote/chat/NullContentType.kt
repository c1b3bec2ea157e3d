package com.zallaro.remote.chat

// Default content type: every item shares the same (null) type.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so it fits any item type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
