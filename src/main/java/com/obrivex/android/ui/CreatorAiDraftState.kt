/*
 * Keeps a Compose-observable draft, restored once from the store on creation, and writes each
 * update back while exposing save failures as state.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class CreatorAiDraftState(private val store: CreatorAiDraftStore) {
  var value by mutableStateOf(CreatorAiDraft.restore(store.load()))
    private set
  var saveError by mutableStateOf(false)
    private set

  fun update(next: CreatorAiDraft) {
    value = next
    // The new draft stays shown even when saving throws, so failures only flip saveError and are
    // cleared by the next successful save.
    saveError = runCatching { store.save(next.json()) }.isFailure
  }
}
