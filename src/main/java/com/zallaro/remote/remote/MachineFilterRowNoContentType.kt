/*
 * Gives every item no content type by always returning null, whatever it receives.
 */
package com.zallaro.remote.remote

private object MachineFilterRowNoContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
