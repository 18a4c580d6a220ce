/*
 * Loads the work community for the draft's app id, clearing the old result and error first, and
 * keeps the exception message, or fallback text, on failure.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.WorkCommunity
import java.util.concurrent.CancellationException

internal class MobilePostComposerPageLoadWork(
    private val api: ComposerRequests,
    private val draft: MutableState<MobilePostDraft>,
    private val work: MutableState<WorkCommunity?>,
    private val workError: MutableState<String>,
) {
    suspend operator fun invoke() {
        if (draft.value.appId.isBlank()) return
        work.value = null
        workError.value = ""
        try {
            val appId = draft.value.appId
            work.value = api.work(appId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            workError.value = e.message ?: "作品社区加载失败"
        }
    }
}
