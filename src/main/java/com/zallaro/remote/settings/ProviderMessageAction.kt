/*
 * A no-op action: invoking it does nothing and returns Unit.
 */
package com.zallaro.remote.settings

private object ProviderMessageAction : Function0<Unit> {
  override operator fun invoke() = Unit
}
