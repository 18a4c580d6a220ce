package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

import com.obrivex.android.platform.CommunitySubmission

internal class MobilePostChangeAction(
    private val vm: AppViewModel,
    private val draft: MutableState<MobilePostDraft>,
    private val receipt: MutableState<CommunitySubmission?>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>
) : Function1<MobilePostDraft, Unit> {
    /**
     * Passes each new draft, along with the shared state holders, to change.
     * This class keeps no state of its own.
     */
    override fun invoke(next: MobilePostDraft) {
        change(vm, draft, receipt, error, notice, next)
    }
}
