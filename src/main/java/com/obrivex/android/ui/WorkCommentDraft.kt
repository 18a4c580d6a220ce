/*
 * Holds one user's comment draft as Compose state and saves it to a store after each change: text,
 * @mentions, reply target, uploaded image URLs, one image transfer in progress, and send status.
 * UI actions call methods such as edit, mention, retainImage or beginSend, and each change ends in
 * persist, which runs the save callback wired by persistentWorkCommentDraft. snapshot and restore
 * share a flat positional list: nine fixed fields, then mention triples, then an optional image
 * record as the last element. Upload and send each hand out a token object, and later callbacks
 * count only while that same instance is current. After dispose, many mutators do nothing.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommentImageTransfer
import com.obrivex.android.platform.CommentMention
import com.obrivex.android.platform.CommunityMediaFile
import com.obrivex.android.platform.containsCommentMention
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * deleteImage receives the local path of a discarded transfer, and only after the cleared state
 * was saved.
 */
internal class WorkCommentDraft(
    private val deleteImage: (String) -> Unit = ::deleteCommunityMediaFile,
) {
    /**
     * Set by attachRefresh; returns a freshly restored draft whose fields refresh copies, or null
     * when there is nothing stored.
     */
    private var reloadDraft: (() -> WorkCommentDraft?)? = null
    private var saveDraft: (() -> Unit)? = null
    var value by mutableStateOf(TextFieldValue())
        private set
    var images by mutableStateOf(listOf<String>())
        private set
    private var upload by mutableStateOf<WorkCommentUpload?>(null)
    var pendingImage by mutableStateOf<CommentImageTransfer?>(null)
        private set
    var imageProgress by mutableStateOf("")
        private set
    var imageError by mutableStateOf("")
        private set
    var mentions by mutableStateOf(listOf<CommentMention>())
        private set
    /**
     * Last value with no active IME composition; normalizeWorkCommentEdit uses it as the baseline
     * for the next edit.
     */
    private var committed: TextFieldValue = value
    var tooLong by mutableStateOf(false)
        private set
    var reply by mutableStateOf<WorkCommentReply?>(null)
        private set
    var open by mutableStateOf(false)
        private set
    private var pending by mutableStateOf<WorkCommentSubmission?>(null)
    private var active = true
    /**
     * Restored from snapshot slot 7, which holds sending || restoredPending, so a send still
     * running at save time is reported after a restore even though pending itself is not saved.
     */
    var restoredPending by mutableStateOf(false)
        private set
    fun attachRefresh(load: () -> WorkCommentDraft?) { reloadDraft = load }
    /**
     * Copies the stored state except open, tooLong and the tokens, and does nothing while an
     * upload or send is running; the copied transfer is rebound to this draft's save callback.
     */
    private fun refresh() {
        if (uploading || sending) return
        val latest = reloadDraft?.invoke() ?: return
        value = latest.value
        committed = latest.committed
        images = latest.images
        reply = latest.reply
        mentions = latest.mentions
        pendingImage = latest.pendingImage
        restoredPending = latest.restoredPending
        imageProgress = latest.imageProgress
        imageError = latest.imageError
        // check throws IllegalStateException once dispose has cleared active, so a transfer cannot
        // save a closed draft.
        pendingImage?.persist = ({
            check(active) { "草稿已关闭" }
            saveDraft?.invoke()
        })
    }
    fun storageFailure(message: String) { imageError = message }
    /**
     * Also rebinds an existing pending transfer, so it saves through the new callback.
     */
    fun attachPersistence(save: () -> Unit) {
        saveDraft = save
        pendingImage?.persist = ({
            check(active) { "草稿已关闭" }
            save()
        })
    }
    /**
     * Returns true when no callback is attached; a failed save leaves the state in memory and
     * reports the message in imageError.
     */
    private fun persist(): Boolean = try {
        saveDraft?.invoke()
        true
    } catch (error: Exception) {
        imageError = error.message ?: "无法保存图片草稿，请检查本机存储空间后重试；请勿关闭当前页面"
        false
    }
    val uploading: Boolean get() = upload != null
    val sending: Boolean get() = pending != null
    fun retainImage(file: CommunityMediaFile): Boolean {
        // Allows at most three uploaded images plus one transfer waiting, and none while uploading
        // or sending.
        if (!active || sending || uploading || pendingImage != null || images.size >= 3) return false
        val image = CommentImageTransfer(file)
        image.persist = ({
            check(active) { "草稿已关闭" }
            saveDraft?.invoke()
        })
        pendingImage = image
        imageError = ""
        persist()
        return true
    }
    fun imageProgress(attempt: WorkCommentUpload, message: String) {
        // Identity check drops reports from an upload that was closed or replaced; repeated
        // messages are skipped to avoid extra saves.
        if (!active || upload !== attempt || imageProgress == message) return
        imageProgress = message
        // Intermediate upload progress is not persisted.
        if (!message.startsWith("正在上传图片")) persist()
    }
    fun imageFailed(attempt: WorkCommentUpload, message: String) {
        if (!active || upload !== attempt) return
        imageError = message
        persist()
    }
    /**
     * The file is deleted only if saving the cleared state succeeded, so a stored record never
     * points at a deleted file.
     */
    fun discardImage() {
        if (uploading || sending) return
        val path = pendingImage?.file?.path
        pendingImage = null
        imageError = ""
        imageProgress = ""
        if (persist() && path != null) deleteImage(path)
    }
    fun startUpload(): WorkCommentUpload? {
        // Saves before handing out a token; if saving fails, no upload starts.
        if (!active || sending || uploading || images.size >= 3 || !persist()) return null
        return WorkCommentUpload().also {
            upload = it
            imageError = ""
            imageProgress = "准备处理图片…"
        }
    }
    fun finishUpload(attempt: WorkCommentUpload, url: String?) {
        if (!active || upload !== attempt) return
        // Clearing upload first matters: discardImage returns at once while uploading is true. A
        // null or blank URL keeps the pending image so it can be retried.
        upload = null
        if (!url.isNullOrBlank() && images.size < 3) {
            images = images + url
            discardImage()
        }
    }
    fun removeImage(url: String) {
        if (sending) return
        images = images - url
        persist()
    }
    fun mention(author: CommentMention): Boolean {
        if (!active || sending) return false
        if (mentions.size >= 10 && mentions.none { it.id == author.id }) return false
        val start = value.selection.min
        val end = value.selection.max
        val prefix = if (start > 0 && !value.text[start - 1].isWhitespace()) " " else ""
        val inserted = "$prefix@${author.username} "
        val nextText = value.text.replaceRange(start, end, inserted)
        if (workCommentLength(nextText) > WORK_COMMENT_LIMIT) return false
        edit(TextFieldValue(nextText, TextRange(start + inserted.length)))
        val nextMentions =
            mentions.filterNot { it.id == author.id } + author
        mentions = nextMentions
        persist()
        return true
    }
    /**
     * Replaces the selection with the emoji token and puts the caret after it; edit does the
     * saving.
     */
    fun emoji(emoji: WovoonEmoji): Boolean {
        if (!active || sending || emoji !in WovoonEmojis) return false
        val start = value.selection.min
        val nextText = value.text.replaceRange(start, value.selection.max, emoji.token)
        if (workCommentLength(nextText) > WORK_COMMENT_LIMIT) return false
        edit(TextFieldValue(nextText, TextRange(start + emoji.token.length)))
        return true
    }
    fun edit(candidate: TextFieldValue) {
        if (sending || !active) return
        if (candidate.text != value.text || candidate.composition != value.composition) {
            tooLong = candidate.composition == null && workCommentLength(candidate.text) > WORK_COMMENT_LIMIT
        }
        value = normalizeWorkCommentEdit(candidate, committed)
        if (candidate.composition == null) {
            committed = value
            mentions = mentions.filter { containsCommentMention(value.text, it.username) }
        }
        persist()
    }
    /**
     * A failed reload keeps the current state, shows a message and still opens the editor.
     */
    fun show() {
        if (!active) return
        try {
            refresh()
        } catch (error: Exception) {
            imageError = "图片草稿读取失败，原记录未覆盖"
        }
        open = true
    }
    fun replyTo(target: BulletComment): Boolean {
        if (sending || !active) return false
        // close commits any composition and drops the upload token before the reply target
        // changes. The name falls back from nickname to username to a fixed label.
        close()
        reply = WorkCommentReply(
            target.id,
            target.nickname.ifBlank { target.username }.ifBlank { "这位用户" },
        )
        open = true
        persist()
        return true
    }
    fun cancelReply() {
        if (sending) return
        reply = null
        persist()
    }
    fun close() {
        if (!sending) edit(value.copy(composition = null))
        // Dropping the token makes a later finishUpload or progress call for that upload a no-op.
        upload = null
        open = false
        persist()
    }
    fun beginSend(): WorkCommentSubmission? {
        // Refuses during a composition, with an image still waiting, with nothing to send (blank
        // text and no images), or over the length limit; only mentions still in the text send
        // their ids.
        if (!active || sending || uploading || pendingImage != null) return null
        if (value.composition != null) return null
        val trimmed = value.text.trim()
        if ((trimmed.isBlank() && images.isEmpty()) || workCommentLength(value.text) > WORK_COMMENT_LIMIT) return null
        return WorkCommentSubmission(
            trimmed,
            reply?.id,
            images.toList(),
            mentions.filter { containsCommentMention(value.text, it.username) }.map { it.id },
        ).also {
            // pending is set before saving so the snapshot records a send in progress; if the save
            // fails, it is cleared and no submission is returned.
            pending = it
            restoredPending = false
            if (!persist()) {
                pending = null
                return null
            }
        }
    }
    /**
     * Success clears the content and closes the editor; failure keeps everything for a retry. Both
     * save.
     */
    fun completeSend(attempt: WorkCommentSubmission, success: Boolean): Boolean {
        if (!active || pending !== attempt) return false
        pending = null
        if (success) {
            value = TextFieldValue()
            committed = value
            reply = null
            images = emptyList()
            mentions = emptyList()
            tooLong = false
            open = false
        }
        persist()
        return true
    }
    fun dispose() {
        active = false
        upload = null
    }

    /**
     * Layout: 0 owner, 1 text, 2 and 3 selection, 4 and 5 reply id and name (empty when none), 6
     * open, 7 sending flag, 8 image URLs joined by newlines; then id, username and name for each
     * mention; then the optional image record.
     */
    fun snapshot(owner: String): List<Any?> {
        val serialValue = normalizeWorkCommentEdit(value.copy(composition = null), committed)
        val fields = listOf<Any?>(
            owner,
            serialValue.text,
            serialValue.selection.start,
            serialValue.selection.end,
            reply?.id.orEmpty(),
            reply?.name.orEmpty(),
            open,
            sending || restoredPending,
            images.joinToString("\n"),
        )
        val savedMentions = mentions.flatMap { listOf(it.id, it.username, it.name) }
        val savedImage = pendingImage?.let {
            listOf<Any?>(
                "image-v1",
                it.file.path,
                it.file.name,
                it.file.mime,
                it.file.size.toString(),
                it.assetId,
                it.transferred,
                imageProgress,
            )
        }
        return fields + savedMentions + listOfNotNull(savedImage)
    }

    companion object {
        /**
         * A missing owner match or fewer than nine entries yields an empty draft. Wrong types
         * throw on the casts. The selection is clamped to the text, so 50 becomes 20 for 20
         * characters.
         */
        fun restore(owner: String, saved: List<Any?>): WorkCommentDraft {
            val restored = WorkCommentDraft()
            if (saved.firstOrNull() != owner || saved.size < 9) return restored
            val text = limitWorkComment(saved[1] as String)
            restored.value = TextFieldValue(
                text,
                TextRange(
                    (saved[2] as Int).coerceIn(0, text.length),
                    (saved[3] as Int).coerceIn(0, text.length),
                ),
            )
            restored.committed = restored.value
            if ((saved[4] as String).isNotBlank()) {
                restored.reply = WorkCommentReply(saved[4] as String, saved[5] as String)
            }
            restored.open = saved[6] as Boolean
            restored.restoredPending = saved[7] as Boolean
            // Mention entries run from index 9 up to the nested image list. With seven entries,
            // two triples are kept and the leftover entry is dropped; only mentions still in the
            // text survive, at most ten.
            val mentionValues = saved.drop(9).takeWhile { it !is List<*> }
            restored.mentions = mentionValues.chunked(3).filter { it.size == 3 }
                .map { CommentMention(it[0] as String, it[1] as String, it[2] as String) }
                .filter { containsCommentMention(text, it.username) }
                .take(10)
            restored.images = (saved.getOrNull(8) as? String).orEmpty()
                .split("\n").filter { it.isNotBlank() }.take(3)
            (saved.lastOrNull() as? List<*>)?.takeIf {
                // The transfer is restored only for an eight-entry record with the tag, and only
                // while fewer than three images are present.
                it.size == 8 && it[0] == "image-v1" && restored.images.size < 3
            }?.let {
                restored.pendingImage = CommentImageTransfer(
                    CommunityMediaFile(
                        it[1] as String,
                        it[2] as String,
                        it[3] as String,
                        (it[4] as String).toLong(),
                    ),
                ).apply {
                    assetId = it[5] as String
                    transferred = it[6] as Boolean
                }
                restored.imageProgress = it[7] as String
                restored.imageError = "已恢复图片和处理进度，点击继续处理，无需重新选图"
            }
            return restored
        }
    }
}

/**
 * Restores the draft of [owner] from [store], falling back to [fallback] or an empty draft,
 * and wires saving and refreshing to the store.
 */
internal fun persistentWorkCommentDraft(
    owner: String,
    fallback: List<Any?>? = null,
    store: WorkCommentDraftStore = WorkCommentDraftStore(owner),
): WorkCommentDraft {
    // The stored record wins over fallback. Any read or restore exception yields an isolated draft
    // whose save rethrows it, so persist keeps failing and the record stays as it was.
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
    // Both callbacks go through the same store: saving writes this draft's snapshot, and refresh
    // restores whatever the store now holds.
    draft.attachPersistence { store.save(draft.snapshot(owner)) }
    draft.attachRefresh {
        store.read()?.let { WorkCommentDraft.restore(owner, it) }
    }
    return draft
}

/**
 * The saver puts the snapshot into saved instance state and, on recreation, passes it as fallback,
 * so a readable store record is still preferred. The draft is disposed when it leaves composition
 * or the owner changes.
 */
@Composable
internal fun rememberWorkCommentDraft(owner: String): WorkCommentDraft {
    val saver = remember(owner) {
        listSaver(
            save = { it.snapshot(owner) },
            restore = { persistentWorkCommentDraft(owner, it) },
        )
    }
    val draft = rememberSaveable(owner, saver = saver) {
        persistentWorkCommentDraft(owner)
    }
    DisposableEffect(draft) { onDispose { draft.dispose() } }
    return draft
}
