/*
 * Uploads a picked media file with a purpose derived from the target slot, then writes the
 * returned reference into the work content: icon and cover as top-level fields, posters onto the
 * selected item, other targets as a new or replaced media item. Progress text and results go to
 * the message state, failures go to uploadError, and the temporary file is deleted and the upload
 * flags are cleared on every exit path.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.CommunityMediaFile
import java.util.concurrent.CancellationException

internal suspend fun uploadAndApplyPickedMedia(selectedTarget: String, vm: AppViewModel, change: (String) -> Unit, content: JsonValue, items: List<JsonValue>, selectedIndex: Int?, file: CommunityMediaFile, setUploading: (Boolean) -> Unit, message: MutableState<String>, uploadError: MutableState<String>, isUploading: MutableState<Boolean>) {
    // Upload purpose for the chosen target slot.
    var kind: String
    if (selectedTarget == "icon") {
        kind = "APP_ICON"
    } else if (selectedTarget == "cover" || selectedTarget == "PORTRAIT_COVER") {
        kind = "APP_COVER"
    } else if (selectedTarget == "poster") {
        kind = "APP_VIDEO_POSTER"
    } else {
        // For example, DETAIL_VIDEO maps to APP_VIDEO and a plain screenshot target maps to
        // APP_SCREENSHOT.
        kind = if (selectedTarget.contains("VIDEO")) "APP_VIDEO" else "APP_SCREENSHOT"
    }
    try {
        val reference = vm.communityRequest(true, { api ->
            api.uploadWorkMedia(file, kind, { progressPercent, statusText -> message.value = statusText + " " + progressPercent + "%" })
        })
        // PORTRAIT_COVER is not a top-level field here; it falls through and is stored as an item.
        if (selectedTarget == "icon" || selectedTarget == "cover") {
            change.invoke(withMediaField(content, selectedTarget, JsonValue.Companion.str(reference)).serialized())
        } else {
            if (selectedTarget == "poster") {
                updateItems(change, content, items.mapIndexed({ index, item ->
                    if (selectedIndex != null && index == selectedIndex) {
                        withMediaField(item, "posterReference", JsonValue.Companion.str(reference))
                    } else {
                        item
                    }
                }));
            } else {
                // Replacing an item keeps its caption; appending starts with a null caption.
                val caption = selectedIndex?.let {
                    items.get(it).get("caption")
                } ?: JsonValue.Null
                // Video targets collapse to type VIDEO except DETAIL_VIDEO, which keeps its name;
                // for example, PORTRAIT_COVER stays PORTRAIT_COVER.
                val value = JsonValue.Companion.obj(mapOf(Pair("type", JsonValue.Companion.str(if (selectedTarget.contains("VIDEO") && selectedTarget != "DETAIL_VIDEO") "VIDEO" else selectedTarget)), Pair("assetReference", JsonValue.Companion.str(reference)), kotlin.Pair("posterReference", JsonValue.Null), Pair("caption", caption)))
                val list: List<JsonValue>
                if (selectedIndex == null) {
                    list = items + value
                } else {
                    list = items.mapIndexed({ index, item ->
                        if (index == selectedIndex) {
                            value
                        } else {
                            item
                        }
                    })
                }
                updateItems(change, content, list)
            }
        }
        message.value = "素材已添加，请点击提交修改。"
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as an upload error.
        throw e
    } catch (e: Exception) {
        message.value = ""
        uploadError.value = e.message ?: "上传失败，请重新选择素材"
    } finally {
        deleteCommunityMediaFile(file.path)
        isUploading.value = false
        setUploading(false)
    }
}
