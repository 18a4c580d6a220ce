/*
 * Platform-neutral contract for starting and cancelling a carrier login.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CarrierLoginConfig

interface CarrierLoginLauncher {
  /**
   * Defaults to true; implementations override it when unsupported.
   */
  val supported: Boolean get() = true

  suspend fun authorize(config: CarrierLoginConfig): String

  fun cancel()

  val platform: String
}
