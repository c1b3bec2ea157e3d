/*
 * Returns the offset unchanged, so an input of 600 gives 600.
 */
package com.zallaro.remote

internal object SlideOutToFullHeight : (Int) -> Int {
    override fun invoke(initialOffset: Int): Int = initialOffset
}
