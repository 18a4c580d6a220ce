package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

/** Passes the captured flags, callback and states on to [closeProfileEditor]. */
internal class ProfileEditorCloseAction(
    private val unsavedText: Boolean,
    private val unsavedMedia: Boolean,
    private val onClose: Function0<*>?,
    private val saving: MutableState<*>,
    private val confirmDiscard: MutableState<*>
) : Function0<Any?> {
    /**
     * The order must match closeProfileEditor, since swapping unsavedText and unsavedMedia or the
     * two states still compiles.
     */
    override fun invoke(): Any? {
        return closeProfileEditor(unsavedText, unsavedMedia, onClose, saving, confirmDiscard)
    }
}
