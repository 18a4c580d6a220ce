/*
 * Builds a deferred upload call whose stage updates reach the view model only while the request
 * stays current.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ProfileMediaUpdateResult
import com.obrivex.android.runtime.AppRuntime

internal fun uploadProfileMediaOutcome(
    rt: AppRuntime,
    kind: String,
    bytes: ByteArray,
    mime: String,
    request: AccountRequestGuard.Request,
    model: AppViewModel
): suspend () -> ProfileMediaUpdateResult = {
    rt.api.uploadProfileMedia(kind, bytes, mime) { stage ->
        if (request.isCurrent()) {
            model._profileMediaStage.value = stage
        }
    }
}
