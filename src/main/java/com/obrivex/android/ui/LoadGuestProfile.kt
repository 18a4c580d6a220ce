/*
 * Fetches the profile with fetchProfile(false) and stores it, or an error text, only while the
 * same guest account and version is still signed in; unlike the identity load, it keeps no loading
 * flag.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.UserProfile
import com.obrivex.android.runtime.AppRuntime
import java.util.concurrent.CancellationException

internal suspend fun loadGuestProfile(
    rt: AppRuntime,
    owner: String,
    ownerVersion: Long,
    profileState: MutableState<UserProfile?>,
    profileErrorState: MutableState<String>
) {
    try {
        val result = rt.api.fetchProfile(false)
        if (!isCurrentGuestAccount(rt, owner, ownerVersion)) return
        profileState.value = result
        profileErrorState.value = ""
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        if (isCurrentGuestAccount(rt, owner, ownerVersion)) {
            profileErrorState.value = "账号资料暂未读取成功"
        }
    }
}
