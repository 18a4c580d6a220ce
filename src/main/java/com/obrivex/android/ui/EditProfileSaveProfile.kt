/*
 * Bundles everything a profile save needs into a () -> Unit. Each time it is called, it passes
 * those values to saveProfile in their declared order.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class EditProfileSaveProfile(
    private val vm: AppViewModel,
    private val saving: MutableState<Boolean>,
    private val uploadingMediaKind: MutableState<String?>,
    private val mediaStage: State<String?>,
    private val cropBytes: MutableState<ByteArray?>,
    private val nickname: MutableState<String>,
    private val username: MutableState<String>,
    private val bio: MutableState<String>,
    private val onClose: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        // nickname, username and bio have the same type, so swapping them here would still compile
        // but would mix up the fields.
        saveProfile(
            vm, saving, uploadingMediaKind, mediaStage, cropBytes, nickname, username, bio,
            onClose
        )
    }
}
