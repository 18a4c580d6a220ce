/*
 * Wraps the composer's close step as a reusable callback. The constructor captures the focus
 * manager, keyboard controller, close handler, draft store and every state holder the close
 * routine takes, and each call hands them all to close in one fixed order.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlin.Unit

/**
 * Implementing Function0<Unit> lets an instance stand anywhere a () -> Unit is expected, such as a
 * click or back handler.
 */
internal class CloseComposerAction(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onClose: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val picking: MutableState<Boolean>,
    private val skipSave: MutableState<Boolean>,
    private val draft: MutableState<MobilePostDraft>,
    private val explicitlySaved: MutableState<MobilePostDraft>,
    private val confirmExit: MutableState<Boolean>,
    private val suppressDisposeSave: MutableState<Boolean>,
    private val store: CommunityDraftStore,
    private val saved: MutableState<MobilePostDraft>,
    private val saveError: MutableState<String>,
    private val notice: MutableState<String>,
) : Function0<Unit> {
    override operator fun invoke() {
        close(
            focusManager,
            keyboard,
            onClose,
            busy,
            picking,
            skipSave,
            draft,
            explicitlySaved,
            confirmExit,
            suppressDisposeSave,
            store,
            saved,
            saveError,
            notice
        )
    }
}
