/*
 * Wraps the media-picking state and helpers in a function object that takes a picked media file,
 * which may be null. The picker state, upload job maps, retry and publish maps, request scope,
 * upload generation counter and the local media semaphore are all captured once, at construction.
 * Each call passes those same references, plus the file, to mobilePostComposerOnMediaFile.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.obrivex.android.platform.CommunityMediaFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Implements (CommunityMediaFile?) -> Unit, so an instance can be passed anywhere a file callback
 * lambda is expected. The states and maps are held by reference, so changes made by the handler
 * are visible to the composer that created this object.
 */
internal class MobilePostComposerMediaFileAction(
    private val model: AppViewModel,
    private val state: CommunityDocumentEditorState,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val picking: androidx.compose.runtime.MutableState<Boolean>,
    private val prepared: androidx.compose.runtime.MutableState<PreparedCommunityMedia?>,
    private val preparing: androidx.compose.runtime.MutableState<Boolean>,
    private val progress: androidx.compose.runtime.MutableState<Int?>,
    private val error: androidx.compose.runtime.MutableState<String>,
    private val store: CommunityDraftStore,
    private val media: androidx.compose.runtime.MutableState<List<PreparedCommunityMedia>>,
    private val page: androidx.compose.runtime.MutableState<ComposerPage>,
    private val operation: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val replacingIds: Map<String, String>,
    private val uploadJobs: MutableMap<String, kotlinx.coroutines.Job>,
    private val retrying: SnapshotStateMap<String, Boolean>,
    private val publishing: SnapshotStateMap<String, Boolean>,
    private val requestScope: CoroutineScope,
    private val uploadGeneration: MutableIntState,
    private val localMediaEditor: Semaphore,
) : (CommunityMediaFile?) -> Unit {
    /**
     * The file is forwarded unchanged, including null, so mobilePostComposerOnMediaFile decides
     * how a missing file is handled.
     */
    override fun invoke(file: CommunityMediaFile?) {
        mobilePostComposerOnMediaFile(model = model, state = state, loading = loading, picking = picking, prepared = prepared, preparing = preparing, progress = progress, error = error, store = store, media = media, page = page, operation = operation, replacingIds = replacingIds, uploadJobs = uploadJobs, retrying = retrying, publishing = publishing, requestScope = requestScope, uploadGeneration = uploadGeneration, localMediaEditor = localMediaEditor, file = file)
    }
}
