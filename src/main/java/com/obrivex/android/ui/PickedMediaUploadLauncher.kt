/*
 * Turns a picked media file into a background upload: each file launches a coroutine in the scope
 * that runs uploadAndApplyPickedMedia with the held model, content, items and state holders.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.CommunityMediaFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PickedMediaUploadLauncher(val onMediaSelected: (Boolean) -> Unit, val scope: CoroutineScope, val message: MutableState<String>, val uploadError: MutableState<String>, val uploading: MutableState<Boolean>, val selectedIndex: MutableState<Int?>, val model: AppViewModel, val change: (String) -> Unit, val content: com.obrivex.android.core.JsonValue, val items: List<com.obrivex.android.core.JsonValue>, val selectedTarget: MutableState<String>) : Function1<CommunityMediaFile, Unit> {
    // Uploads the picked file in the background and applies it to the selected slot.
    override fun invoke(file: CommunityMediaFile) {
        scope.launch {
            // Target and index are read when a file arrives; onMediaSelected acts as setUploading
            // and gets false once the upload ends.
            uploadAndApplyPickedMedia(selectedTarget.value, model, change, content, items, selectedIndex.value, file, onMediaSelected, message, uploadError, uploading)
        }
    }
}
