/*
 * Marks the one notification with the stored id as read through the API passed in.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformApi

private class MarkSystemMessageReadCoroutine(private val id: String) {
  suspend operator fun invoke(api: PlatformApi) {
    api.markNotificationRead(id)
  }
}
