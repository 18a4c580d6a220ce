/*
 * Marks every system notification read through the API passed in.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformApi

private class MarkAllSystemMessagesReadCoroutine {
  suspend operator fun invoke(api: PlatformApi) {
    api.markAllNotificationsRead()
  }
}
