/*
 * Returns the amount unchanged, so an input of 800 stays 800.
 */
package com.zallaro.remote

internal object SlideInFromFullHeight : (Int) -> Int {
    override fun invoke(initialAmount: Int): Int = initialAmount
}
