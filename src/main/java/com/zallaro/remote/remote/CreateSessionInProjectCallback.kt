/*
 * Defines a Boolean callback that ignores its argument and does nothing.
 */
package com.zallaro.remote.remote

private val createSessionInProjectCallback: (Boolean) -> Unit = { }
