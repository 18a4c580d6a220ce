package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Restores the draft of [owner] from [store], falling back to [fallback] or an empty draft,
 * and wires saving and refreshing to the store.
 */
fun persistentWorkCommentDraft(
    owner: String,
    fallback: List<Any>? = null,
    store: WorkCommentDraftStore = WorkCommentDraftStore(owner),
): WorkCommentDraft {
    // A stored record wins over the fallback from saved UI state; with neither, the draft starts
    // empty.
    val draft = try {
        val saved = store.read() ?: fallback
        saved?.let { WorkCommentDraft.restore(owner, it) } ?: WorkCommentDraft()
    }
    catch (cause: Exception) {
        val isolated = WorkCommentDraft()
        isolated.storageFailure(
            "图片草稿暂时无法读取，请检查本机存储后重新打开；原记录未覆盖",
        )
        // Refuse to save so the unreadable record is not overwritten.
        isolated.attachPersistence {
            throw cause
        }
        return isolated
    }
    draft.attachPersistence { store.save(draft.snapshot(owner)) }
    draft.attachRefresh {
        // Yields null when the file is absent, leaving the caller to keep its current state.
        store.read()?.let { WorkCommentDraft.restore(owner, it) }
    }
    return draft
}

@Composable
fun rememberWorkCommentDraft(owner: String): WorkCommentDraft {
    val saver = remember(owner) {
        listSaver(
            save = { it.snapshot(owner) },
            restore = { persistentWorkCommentDraft(owner, it) },
        )
    }
    // Keyed on owner, so switching owners drops the old draft and reads the new owner's record.
    val draft = rememberSaveable(owner, saver = saver) {
        persistentWorkCommentDraft(owner)
    }
    // Runs when the draft leaves composition or is replaced for another owner.
    DisposableEffect(draft) { onDispose { draft.dispose() } }
    return draft
}
