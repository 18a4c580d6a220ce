package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.runtime.AppRuntime

internal suspend fun sendGuestPhoneCode(
    runtime: AppRuntime,
    sentPhone: String,
    owner: String,
    ownerVersion: Long,
    developmentCode: MutableState<String?>,
    smsSent: MutableState<Boolean>,
    code: MutableState<String>,
    operation: MutableState<String>,
) {
    val sent = runtime.api.guestPhoneSend(sentPhone)
    // Drop the result if the dialog changed owner while the request was running.
    if (!current(runtime, owner, ownerVersion)) return
    // Whatever guestPhoneSend returns, null included, replaces the previous development code.
    developmentCode.value = sent
    smsSent.value = true
    code.value = ""
    // An empty operation makes the next verify request a fresh challenge.
    operation.value = ""
}
