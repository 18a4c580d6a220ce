/*
 * Stores an attachment's upload percentage and label, but only while current(...) confirms that
 * this upload attempt still applies.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun updateUploadProgress(
    progress: SnapshotStateMap<String, Pair<Int, String>>,
    attachment: PostAttachment,
    percent: Int,
    label: String,
    localId: String,
    generation: Int,
    uploadAttempts: MutableMap<String, String>,
    attempt: String,
    draft: MutableState<MobilePostDraft>,
    uploadGeneration: MutableIntState,
) {
    if (current(
            localId,
            generation,
            uploadAttempts,
            attachment,
            attempt,
            draft,
            uploadGeneration,
        )
    ) {
        // The map is keyed by attachment id, so each call replaces the previous pair; for example,
        // 40 is overwritten by 75.
        progress[attachment.id] = percent to label
    }
}
