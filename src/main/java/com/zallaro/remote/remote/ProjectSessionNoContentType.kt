/*
 * Gives every session no content type by always returning null.
 */
package com.zallaro.remote.remote

private object ProjectSessionNoContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
