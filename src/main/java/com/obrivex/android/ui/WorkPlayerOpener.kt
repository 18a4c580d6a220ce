/*
 * Wraps WorkPlayerController.open as a (WorkPlayRequest) -> Unit function object.
 */
package com.obrivex.android.ui

private class WorkPlayerOpener(private val receiver: WorkPlayerController) : (WorkPlayRequest) -> Unit {
  override fun invoke(request: WorkPlayRequest) {
    receiver.open(request)
  }
}
