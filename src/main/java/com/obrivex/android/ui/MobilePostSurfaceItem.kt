/*
 * Presents the mobile post composer as a rounded white card for a lazy list item. Every
 * constructor value is forwarded unchanged to MobilePostComposerPageBody, which is built and
 * invoked inside the Surface content, so the card itself adds only shape and color.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.CommunitySubmission

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Semaphore

/**
 * Holds references only; the maps, semaphore, scope and mutable states are owned and shared by the
 * caller.
 */
internal class MobilePostSurfaceItem(
    private val keyboardVisible: Boolean,
    private val editable: Boolean,
    private val editor: CommunityDocumentEditorState,
    private val picker: CommunityMediaPicker,
    private val vm: AppViewModel,
    private val draft: MutableState<MobilePostDraft>,
    private val receipt: MutableState<CommunitySubmission?>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val progress: SnapshotStateMap<String, Pair<Int, String>>,
    private val failures: SnapshotStateMap<String, String>,
    private val jobs: MutableMap<String, Job>,
    private val uploadAttempts: MutableMap<String, String>,
    private val scope: CoroutineScope,
    private val uploadSlots: Semaphore,
    private val composeBodyHeight: Dp,
    private val uploadGeneration: MutableIntState,
    private val picking: MutableState<Boolean>
) {
    // Rounded white card that hosts the composer body inside the list item.
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = Surface(
        shape = RoundedCornerShape(14.dp),
        color = Color.White
    ) {
        // Arguments are positional, so their order must match the body's parameters; swapping
        // same-typed pairs such as keyboardVisible and editable, or error and notice, would still
        // compile. A fresh body object is built each time this content recomposes.
        MobilePostComposerPageBody(keyboardVisible, editable, editor, picker, vm, draft, receipt, error, notice, progress, failures, jobs, uploadAttempts, scope, uploadSlots, composeBodyHeight, uploadGeneration, picking)()
    }
}
