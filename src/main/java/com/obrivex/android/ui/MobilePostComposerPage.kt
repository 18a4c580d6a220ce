/*
 * Runs the community post composer. MobilePostComposerPage keeps every piece of composer state in
 * remembered holders and hands them to free functions that change them, so no single step owns the
 * draft, its saved copies, the page or the upload maps. Edits go through change, which stamps
 * updatedAt and clears the receipt and messages. persist writes the draft to the local store and
 * records it as saved. Uploads are keyed by attachment id and tagged with an attempt string and an
 * upload generation, which openDraft and mobilePostComposerPageCancelUploads bump so that current
 * can refuse older uploads. Cloud reads are tagged in the same way with cloudGeneration.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.WorkCommunity
import com.obrivex.android.platform.formatContentTime
import com.obrivex.android.platform.nowEpochMillis
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * The post composer page the shell shows for an open [PostComposerPage]: a new post for
 * [initialWorkId]'s community (or the exchange feed when blank) of [initialType], or the edit of
 * [editPostId]. It holds the composer's state (draft, editor, uploads, local draft store), its
 * loads and saves, and its dialogs; [MobilePostComposerPageSection] draws its pages (write, preview,
 * drafts on the device and in the cloud, the author's posts with a post's record, the result).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MobilePostComposerPage(
    vm: AppViewModel,
    accountId: String,
    initialWorkId: String,
    initialType: CommunityPostType,
    onClose: () -> Unit,
    editPostId: String = "",
    modifier: Modifier = Modifier,
) {
    // There is one draft store per account. A new accountId builds a new store, which also
    // restarts the DisposableEffect keyed on the store.
    val store = remember(accountId) { CommunityDraftStore(accountId) }
    // The request set is rebuilt only when the view model changes, so the effects below keep the
    // same api across recompositions.
    val api = remember(vm) { ComposerRequests.live(vm) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The first draft of this composer. A blank initialWorkId targets the exchange feed with the
    // view model's current section; any other work uses the "PLAYER" section. A non-blank
    // editPostId locks the destination.
    val initial = remember {
        MobilePostDraft(
            appId = initialWorkId,
            postType = initialType,
            exchangeSection = if (initialWorkId.isBlank()) vm.communityExchangeSection.value else "PLAYER",
            lockedDestination = editPostId.isNotBlank(),
        )
    }
    // draft is the live copy that every edit replaces. saved is the copy persist last wrote to the
    // store.
    val draft = remember { mutableStateOf(initial) }
    val saved = remember { mutableStateOf(initial) }
    // close compares the draft with this copy to decide whether to ask before leaving. openDraft
    // resets it to the draft taken in, so a just-opened draft closes without a prompt.
    val explicitlySaved = remember { mutableStateOf(initial) }
    val page = remember { mutableStateOf(ComposerPage.WRITE) }
    val receipt = remember { mutableStateOf<CommunitySubmission?>(null) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val saveError = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val picking = remember { mutableStateOf(false) }
    // While true, close, openDrafts, openDraft and the reviewLatest wrapper skip writing the draft
    // to the store. openDraft sets it back to false.
    val skipSave = remember { mutableStateOf(false) }
    val suppressDisposeSave = remember { mutableStateOf(false) }
    val confirmExit = remember { mutableStateOf(false) }
    val confirmResubmit = remember { mutableStateOf(false) }
    val confirmPublish = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf<MobilePostDraft?>(null) }
    val navigatingBack = remember { mutableStateOf(false) }
    val loadingPost = remember { mutableStateOf(false) }
    val postLoadError = remember { mutableStateOf("") }
    // Bumping this reruns the edit-post load effect below, because that effect is keyed on it.
    val postLoadAttempt = remember { mutableIntStateOf(0) }
    val work = remember { mutableStateOf<WorkCommunity?>(null) }
    val workError = remember { mutableStateOf("") }
    // Bumping this reruns the community load for the same appId.
    val workRetry = remember { mutableStateOf(0) }
    // Each increment builds a new editor (see below). openDraft bumps it when another draft is
    // taken in.
    val documentSession = remember { mutableIntStateOf(0) }
    // The local drafts the drafts page lists, read when it opens.
    val archives = remember { mutableStateOf(emptyList<MobilePostDraft>()) }
    // The author's posts kept on the server: all on the posts page, the cloud drafts on the drafts page's cloud tab.
    val cloudTab = remember { mutableStateOf(false) }
    val cloud = remember { mutableStateOf(emptyList<CommunityPost>()) }
    val cloudLoaded = remember { mutableStateOf(false) }
    val cloudError = remember { mutableStateOf("") }
    val cloudLoading = remember { mutableStateOf(false) }
    // back and the longer openDraft bump it when they drop a cloud read. The reviewLatest wrapper
    // takes the next value for its own read and passes both that value and the counter along.
    val cloudGeneration = remember { mutableIntStateOf(0) }
    val cloudJob = remember { mutableStateOf<Job?>(null) }
    val viewedPost = remember { mutableStateOf<CommunityPost?>(null) }
    // The page the record page returns to, used by back when the record page is showing.
    val recordReturn = remember { mutableStateOf(ComposerPage.WRITE) }
    val previewReturn = remember { mutableStateOf(ComposerPage.WRITE) }
    // The page the posts page returns to, read by mobilePostComposerClose.
    val postsReturn = remember { mutableStateOf(ComposerPage.WRITE) }
    val previewScroll = rememberLazyListState()
    // Captured by each upload when it starts; current treats an upload as stale once this counter
    // has moved on.
    val uploadGeneration = remember { mutableIntStateOf(0) }
    // Maps attachment id to (percent, label). The editor shows the label, or a default when it is
    // blank, followed by the percent.
    val progress = remember { mutableStateMapOf<String, Pair<Int, String>>() }
    val failures = remember { mutableStateMapOf<String, String>() }
    // Maps attachment id to the attempt string of its latest upload. A retry overwrites the entry,
    // so current rejects the earlier attempt.
    val uploadAttempts = remember { mutableMapOf<String, String>() }
    // The running upload job per attachment id, so a retry or a draft switch can cancel it.
    val jobs = remember { mutableMapOf<String, Job>() }
    // Two uploads run at once; the rest wait for a slot.
    val uploadSlots = remember { Semaphore(2) }
    val editScroll = rememberLazyListState()
    // A loaded post (documentSession) starts a new editor over the draft's document.
    val editor = remember(documentSession.intValue) {
        // Normalises the draft with documentDraft() before the editor reads originalHtml, so the
        // editor and the draft start from the same document.
        draft.value = draft.value.documentDraft()
        CommunityDocumentEditorState(draft.value.originalHtml)
    }
    val changeDraft = MobilePostChangeAction(vm, draft, receipt, error, notice)
    // Reassigned on every recomposition. Each editor edit reaches the draft as a copy with the new
    // HTML, through changeDraft.
    editor.onChange = { html -> changeDraft(draft.value.copy(originalHtml = html)) }
    // Editing is switched off while a submit or a post load runs.
    editor.setEditingActive(!busy.value && !loadingPost.value)
    // Remembered per editor, so a new editor session gets a handler that fills that editor's
    // placeholders.
    val upload = remember(editor) {
        uploadHandler(jobs, vm, uploadAttempts, failures, progress, scope, draft, uploadGeneration, uploadSlots, editor, receipt, error, notice)
    }
    // A picked file gets an id made of the current epoch millis and a random number from 100000 to
    // 999999. It is added to the draft before its placeholder is inserted and its upload starts.
    // That order matters because uploadHandler looks the attachment up in the draft and does
    // nothing if it is missing.
    val picker = rememberCommunityMediaPicker(
        onPicked = { file ->
            val attachment = PostAttachment("${nowEpochMillis()}-${Random.nextInt(100_000, 999_999)}", file, inline = true)
            change(vm, draft, receipt, error, notice, draft.value.copy(attachments = draft.value.attachments + attachment))
            editor.uploadPlaceholder(attachment.id)
            upload(attachment.id)
        },
        onError = { error.value = it },
        onBusy = { picking.value = it },
        videoMaxMb = 500,
    )
    // Reruns when the edited post changes or postLoadAttempt is bumped for a retry.
    LaunchedEffect(editPostId, postLoadAttempt.intValue) {
        loadEditPost(editPostId, api, accountId, loadingPost, postLoadError, draft, documentSession, notice)
    }
    // Reruns whenever the page or the drafts tab changes; the refresh object is built and invoked
    // in the same step.
    LaunchedEffect(page.value, cloudTab.value) {
        MobilePostComposerPageCloudRefresh(page, cloudTab, scope, cloudLoading, cloudError, cloudGeneration, api, cloud, cloudLoaded, cloudJob)()
    }
    // Loads the community for the draft's appId, and again whenever workRetry is bumped.
    LaunchedEffect(draft.value.appId, workRetry.value) { MobilePostComposerPageLoadWork(api, draft, work, workError)() }
    LaunchedEffect(work.value) { MobilePostComposerPageDowngradeUpdate(work, draft, vm, receipt, error, notice)() }
    // Runs on every draft change. LaunchedEffect cancels a run still in progress when the draft
    // changes again, so only the latest draft's save finishes its run.
    LaunchedEffect(draft.value) { MobilePostComposerPageAutoSave(suppressDisposeSave, skipSave, saved, draft, store, saveError, notice)() }
    // These two holders let the dispose-time save read the draft and skip flag as they are when
    // the composer leaves, not as they were when the effect started.
    val latestDraft = rememberUpdatedState(draft.value)
    val latestSkip = rememberUpdatedState(skipSave.value)
    DisposableEffect(store) { MobilePostComposerPageDisposeSave(suppressDisposeSave, this, latestSkip, store, latestDraft) }
    // Guides need a community; updates need one the author may publish updates to.
    val types = CommunityPostType.entries.filter {
        when (it) {
            // Without a loaded community the guide type is left out of the choices, and updates
            // also need canPublishUpdate to be true.
            CommunityPostType.GUIDE -> work.value != null
            CommunityPostType.UPDATE -> work.value?.canPublishUpdate == true
            else -> true
        }
    }
    // Rebuilt on every composition, so the system back always acts on the current page and state.
    val systemBack = MobilePostComposerPageBack(
        busy, picking, cloudGeneration, cloudJob, cloudLoading, page, focusManager, keyboard, onClose, skipSave, draft,
        explicitlySaved, confirmExit, suppressDisposeSave, store, saved, saveError, notice, previewReturn, editor,
        navigatingBack, error, postsReturn, recordReturn,
    )
    // Always enabled, so system back never leaves the composer directly; it goes through the
    // composer's back logic.
    PlatformBackHandler(true) { systemBack() }
    // The community page's directory keeps its query and list while the composer is open.
    val directory = remember { WorkCommunityDirectoryState() }
    Surface(modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The section is built from all shared state and then invoked with the current page, which
        // picks what is drawn.
        MobilePostComposerPageSection(
            WindowInsets.isImeVisible, !busy.value, editor, picker, focusManager, keyboard, store, onClose, uploadAttempts,
            jobs, initialWorkId, initialType, vm, accountId, busy, picking, cloudGeneration, cloudJob, cloudLoading, page,
            skipSave, draft, explicitlySaved, confirmExit, suppressDisposeSave, saved, saveError, notice, previewReturn,
            navigatingBack, error, postsReturn, recordReturn, archives, progress, failures, uploadGeneration,
            documentSession, receipt, viewedPost, scope, cloudError, api, loadingPost, postLoadError, postLoadAttempt,
            workError, workRetry, editScroll, uploadSlots, work, types, draft.value.pendingTagInput, previewScroll,
            work.value?.name ?: draft.value.workName, directory, confirmResubmit, confirmPublish, cloudTab, confirmDelete,
            cloud, cloudLoaded,
        )(page.value)
    }
    // Shown when submit finds the draft already marked with a pending submission and has not been
    // told it is confirmed.
    if (confirmResubmit.value) {
        AppConfirmationDialog(
            onDismissRequest = { confirmResubmit.value = false },
            title = { Text("上次提交结果待核对") },
            text = { Text("上次提交的结果还未确认，重新发布可能产生重复帖子。") },
            confirmButton = {
                MobilePostComposerPageConfirmResubmit(
                    vm, store, draft.value.pendingTagInput, editor, focusManager, keyboard, scope, editScroll, work,
                    uploadAttempts, jobs, api, false, confirmResubmit, draft, suppressDisposeSave, skipSave, saved,
                    saveError, notice, busy, picking, loadingPost, postLoadError, progress, error, receipt,
                    navigatingBack, page, confirmPublish, failures, uploadGeneration, explicitlySaved,
                )
            },
            dismissButton = {
                Row {
                    MobilePostComposerPageConfirmLeave(editor, focusManager, keyboard, confirmResubmit, page, postsReturn, navigatingBack, error)
                    ConfirmationButton({ confirmResubmit.value = false }) { Text("取消") }
                }
            },
        )
    }
    // The dialog is shown while a local draft is waiting for deletion. It names the draft by its
    // title, or a placeholder when the title is blank.
    confirmDelete.value?.let { target ->
        AppConfirmationDialog(
            onDismissRequest = { confirmDelete.value = null },
            title = { Text("删除草稿") },
            text = { Text(target.title.ifBlank { "未填写标题" }) },
            confirmButton = {
                MobilePostComposerPageConfirmDelete(
                    store, target, uploadAttempts, jobs, archives, draft, progress, failures, uploadGeneration, saved,
                    confirmDelete, error,
                )
            },
            dismissButton = { MobilePostComposerPageDismissDelete(confirmDelete) },
        )
    }
    // Raised by close when the draft has content that differs from explicitlySaved.
    if (confirmExit.value) {
        AppConfirmationDialog(
            onDismissRequest = { confirmExit.value = false },
            title = { Text("离开发帖") },
            text = { Text("内容会保存在本机草稿箱。") },
            confirmButton = {
                ConfirmationButton({
                    confirmExit.value = false
                    // Leaving writes the draft and then closes even if the write fails; a failure
                    // only ends up in saveError.
                    persist(suppressDisposeSave, store, skipSave, draft, saved, saveError, notice)
                    onClose()
                }) { Text("离开") }
            },
            dismissButton = { ConfirmationButton({ confirmExit.value = false }) { Text("继续编辑") } },
        )
    }
}

/** The drafts page's tabs: the drafts on this device and those kept on the server. */
@Composable
internal fun draftTabs(cloudTab: MutableState<Boolean>, archives: MutableState<List<MobilePostDraft>>) {
    // The device tab shows its draft count once any local drafts have been read.
    Tab(!cloudTab.value, { cloudTab.value = false }, text = { Text(if (archives.value.isEmpty()) "本机" else "本机 ${archives.value.size}") })
    Tab(cloudTab.value, { cloudTab.value = true }, text = { Text("云端") })
}

/** The preview's head: the title and the destination ([name]'s community, the post type). */
@Composable
internal fun LazyItemScope.previewHeader(name: String, work: MutableState<WorkCommunity?>, draft: MutableState<MobilePostDraft>) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // A blank title shows a placeholder rather than an empty heading.
        Text(draft.value.title.ifBlank { "未填写标题" }, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        MobilePostComposerDestinationItem(name, work, draft)
    }
}

/** The record page's back row: it goes back as the system back does, to the page the record was opened from. */
@Composable
internal fun recordBack() {
    // The button sends a back press through the activity's dispatcher instead of choosing a page
    // itself. When no dispatcher owner is present, the button does nothing.
    val dispatcher = androidx.activity.compose.LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    AppBackButton(onClick = { dispatcher?.onBackPressed() })
}

/** The record page's title. */
@Composable
internal fun recordTitle(post: CommunityPost) {
    Text(post.title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

/** The record page's body, as the post shows it. */
@Composable
internal fun recordBody(post: CommunityPost) {
    CommunityDocumentBody(post.content)
}

/** The record page's state and time. */
@Composable
internal fun recordMeta(post: CommunityPost) {
    // Shows the status label from composerResultCopy and the post's time. updatedAt is used when
    // present, otherwise createdAt.
    Text(
        composerResultCopy(post.status).first + " · " + formatContentTime(post.updatedAt.ifBlank { post.createdAt }),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
    )
}

/** The record page's cloud error. */
@Composable
internal fun recordError(cloudError: MutableState<String>) {
    Text(cloudError.value, color = MaterialTheme.colorScheme.error)
}

/** Closes the publish confirmation. */
internal fun dismissPublish(
    editor: CommunityDocumentEditorState,
    confirmPublish: MutableState<Boolean>,
    page: MutableState<ComposerPage>,
) {
    confirmPublish.value = false
}

/** The icons of the publish confirmation's actions, each named for screen readers. */
internal object Lucide {
    @Composable
    fun ArrowLeft(contentDescription: String) = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription)

    @Composable
    fun ClipboardCheck(contentDescription: String) = Icon(Icons.Default.AssignmentTurnedIn, contentDescription)

    @Composable
    fun Ban(contentDescription: String) = Icon(Icons.Default.Block, contentDescription)
}

/** The draft's body as the post will show it; local media not yet uploaded shows its status. */
@Composable
internal fun previewBody(draft: MutableState<MobilePostDraft>) {
    // Draws the nodes previewNodes builds from the draft, not the editor's nodes.
    CommunityDocumentBody(draft.value.previewNodes())
}

/** The draft's attachments outside the body, each with its upload state. */
@Composable
internal fun previewMedia(
    draft: MutableState<MobilePostDraft>,
    failures: SnapshotStateMap<String, String>,
    progress: SnapshotStateMap<String, Pair<Int, String>>,
) {
    // Only attachments outside the body are listed. Their status is chosen in order: a failure
    // first, then a running upload's percent, and then a blank url means waiting while any url
    // means uploaded.
    draft.value.activeAttachments().filterNot { it.inline }.forEach { attachment ->
        Text(
            attachment.file.name + " · " + (failures[attachment.id]?.let { "上传失败：$it" }
                ?: progress[attachment.id]?.let { "上传中 ${it.first}%" }
                ?: if (attachment.url.isBlank()) "等待上传" else "已上传"),
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The draft's topics. */
@Composable
internal fun previewTags(draft: MutableState<MobilePostDraft>) {
    // Each parsed topic gets a '#' prefix, and topics are separated by two spaces.
    Text(draft.value.parsedTags.joinToString("  ") { "#$it" }, color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
}

/** Reads the local drafts for the drafts page; the draft in hand is saved among them first. */
internal fun openDrafts(
    suppressDisposeSave: MutableState<Boolean>,
    store: CommunityDraftStore,
    skipSave: MutableState<Boolean>,
    draft: MutableState<MobilePostDraft>,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    notice: MutableState<String>,
    archives: MutableState<List<MobilePostDraft>>,
) {
    // The draft in hand is written first, so the list read next includes it.
    if (!skipSave.value) persist(suppressDisposeSave, store, skipSave, draft, saved, saveError, notice)
    // A failed read shows an empty list and puts the cause in saveError, rather than keeping the
    // previous list.
    archives.value = runCatching { store.list() }.getOrElse {
        saveError.value = "草稿读取失败：${it.message.orEmpty()}"
        emptyList()
    }
}

/**
 * Takes [next] into the composer in place of the draft in hand (saved first): the old draft's
 * uploads stop and a new editor session starts over [next]'s document.
 */
internal fun openDraft(
    suppressDisposeSave: MutableState<Boolean>,
    store: CommunityDraftStore,
    skipSave: MutableState<Boolean>,
    draft: MutableState<MobilePostDraft>,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    notice: MutableState<String>,
    uploadAttempts: MutableMap<String, String>,
    jobs: MutableMap<String, Job>,
    progress: SnapshotStateMap<String, Pair<Int, String>>,
    failures: SnapshotStateMap<String, String>,
    uploadGeneration: MutableIntState,
    explicitlySaved: MutableState<MobilePostDraft>,
    documentSession: MutableIntState,
    receipt: MutableState<CommunitySubmission?>,
    next: MobilePostDraft,
) {
    // Only a draft with a different localId is written first. Taking in the same localId replaces
    // the copy in hand without writing it.
    if (!skipSave.value && next.localId != draft.value.localId) persist(suppressDisposeSave, store, skipSave, draft, saved, saveError, notice)
    // The draft taken in is kept on the device again, though the one before was submitted.
    skipSave.value = false
    // The old draft's uploads stop here, in the same steps as mobilePostComposerPageCancelUploads.
    jobs.values.forEach { it.cancel() }
    jobs.clear()
    uploadAttempts.clear()
    progress.clear()
    failures.clear()
    // Bumping the generation makes current reject any upload coroutine that is still finishing for
    // the old draft.
    uploadGeneration.intValue += 1
    // All three copies become next, so close sees nothing unsaved until the author edits.
    draft.value = next
    saved.value = next
    explicitlySaved.value = next
    receipt.value = null
    notice.value = ""
    // A new session makes the remembered editor rebuild over next's document.
    documentSession.intValue += 1
}

/** Takes [next] as the draft; a changed draft clears the last message and receipt. */
internal fun change(
    vm: AppViewModel,
    draft: MutableState<MobilePostDraft>,
    receipt: MutableState<CommunitySubmission?>,
    error: MutableState<String>,
    notice: MutableState<String>,
    next: MobilePostDraft,
) {
    // An identical draft leaves everything untouched, including updatedAt, the receipt and the
    // messages.
    if (next == draft.value) return
    // Every accepted change is stamped with the current time, overriding any updatedAt that next
    // carried.
    draft.value = next.copy(updatedAt = nowEpochMillis())
    receipt.value = null
    error.value = ""
    notice.value = ""
}

/** Shows [target], leaving the editor's selection, focus and keyboard behind. */
internal fun navigate(
    editor: CommunityDocumentEditorState,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    navigatingBack: MutableState<Boolean>,
    error: MutableState<String>,
    page: MutableState<ComposerPage>,
    target: ComposerPage,
) {
    ClearTextSelectionAction(editor)()
    focusManager.clearFocus()
    keyboard?.hide()
    // A target whose ordinal in ComposerPage is lower than the current page's counts as going
    // back.
    navigatingBack.value = target.ordinal < page.value.ordinal
    error.value = ""
    // The page is set last, after focus and the keyboard are released and the error is cleared.
    page.value = target
}

/** Writes the draft to the local store (a draft without content is removed); true once written. */
internal fun persist(
    suppressDisposeSave: MutableState<Boolean>,
    store: CommunityDraftStore,
    skipSave: MutableState<Boolean>,
    draft: MutableState<MobilePostDraft>,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    notice: MutableState<String>,
): Boolean = runCatching { store.persist(draft.value) }.fold(
    onSuccess = {
        saved.value = draft.value
        saveError.value = ""
        true
    },
    onFailure = {
        saveError.value = "草稿保存失败：${it.message.orEmpty()}"
        false
    },
)

/**
 * Checks the draft and sends it, as a cloud draft when [asDraft]; a draft whose last submission is
 * unconfirmed asks first ([confirmed] once asked).
 */
internal fun submit(
    tagInput: String,
    scope: CoroutineScope,
    editor: CommunityDocumentEditorState,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    busy: MutableState<Boolean>,
    picking: MutableState<Boolean>,
    loadingPost: MutableState<Boolean>,
    postLoadError: MutableState<String>,
    draft: MutableState<MobilePostDraft>,
    confirmResubmit: MutableState<Boolean>,
    progress: SnapshotStateMap<String, Pair<Int, String>>,
    error: MutableState<String>,
    vm: AppViewModel,
    receipt: MutableState<CommunitySubmission?>,
    notice: MutableState<String>,
    navigatingBack: MutableState<Boolean>,
    page: MutableState<ComposerPage>,
    editScroll: LazyListState?,
    work: MutableState<WorkCommunity?>?,
    confirmPublish: MutableState<Boolean>,
    uploadAttempts: Map<String, String>,
    jobs: Map<String, Job>,
    failures: SnapshotStateMap<String, String>,
    uploadGeneration: MutableIntState?,
    suppressDisposeSave: MutableState<Boolean>,
    store: CommunityDraftStore,
    skipSave: MutableState<Boolean>,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    api: ComposerRequests,
    explicitlySaved: MutableState<MobilePostDraft>,
    asDraft: Boolean,
    confirmed: Boolean = false,
) {
    // Nothing is sent while a submit, a media pick or a post load is running.
    if (busy.value || picking.value || loadingPost.value) return
    editor.clearTextSelection()
    focusManager.clearFocus()
    keyboard?.hide()
    // A topic still in the input counts as added.
    val pendingTag = tagInput.trim().removePrefix("#")
    var current = draft.value
    // A topic still typed in the input is merged into the tags and the input is cleared. For
    // example, tags "a，b" plus an input of "#c" become "a，b，c", and duplicates are dropped.
    if (pendingTag.isNotEmpty()) current = current.copy(tags = (current.parsedTags + pendingTag).distinct().joinToString("，"), pendingTagInput = "")
    // The first validation message stops the submit and is shown as the error.
    current.validation(asDraft)?.let {
        error.value = it
        return
    }
    // Only publishing asks about a pending submission; sending a cloud draft does not, and
    // confirmed skips the question.
    if (!asDraft && !confirmed && current.pendingSubmission.isNotBlank()) {
        confirmResubmit.value = true
        return
    }
    confirmPublish.value = false
    error.value = ""
    busy.value = true
    // Marked pending until the server's answer is known, so an unconfirmed submission is not sent twice.
    draft.value = current.copy(pendingSubmission = current.submissionKey)
    // The pending mark is written to the store before the request starts.
    persist(suppressDisposeSave, store, skipSave, draft, saved, saveError, notice)
    // The send works from this copy, so edits made while it runs are not sent.
    val snapshot = draft.value
    // Resumes on the main thread, where the result moves focus and the keyboard.
    scope.launch(Dispatchers.Main) {
        submitMobilePost(
            api, snapshot, asDraft, vm, receipt, draft, suppressDisposeSave, store, skipSave, saved, saveError, notice,
            explicitlySaved, editor, focusManager, keyboard, navigatingBack, error, page, busy,
        )
    }
}

/**
 * Closes the composer: the draft is kept in the local store; content not saved anywhere yet asks
 * before leaving.
 */
internal fun close(
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    picking: MutableState<Boolean>,
    skipSave: MutableState<Boolean>,
    draft: MutableState<MobilePostDraft>,
    explicitlySaved: MutableState<MobilePostDraft>,
    confirmExit: MutableState<Boolean>,
    suppressDisposeSave: MutableState<Boolean>,
    store: CommunityDraftStore,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    notice: MutableState<String>,
) {
    // Closing is ignored while a submit or a media pick is running.
    if (busy.value || picking.value) return
    focusManager.clearFocus()
    keyboard?.hide()
    // The prompt appears only when saving is not skipped, the draft has content, and it differs
    // from explicitlySaved. A draft just taken in by openDraft therefore closes at once.
    if (!skipSave.value && draft.value.hasContent && draft.value != explicitlySaved.value) {
        confirmExit.value = true
        return
    }
    // With skipSave set, the composer closes without touching the store.
    if (!skipSave.value) persist(suppressDisposeSave, store, skipSave, draft, saved, saveError, notice)
    onClose()
}

/**
 * Starts (or restarts) the upload of the draft's attachment by id; progress and failures are kept
 * by attachment id, and the editor's placeholder becomes the uploaded media.
 */
internal fun uploadHandler(
    jobs: MutableMap<String, Job>,
    vm: AppViewModel,
    uploadAttempts: MutableMap<String, String>,
    failures: SnapshotStateMap<String, String>,
    progress: SnapshotStateMap<String, Pair<Int, String>>,
    scope: CoroutineScope,
    draft: MutableState<MobilePostDraft>,
    uploadGeneration: MutableIntState,
    uploadSlots: Semaphore,
    editor: CommunityDocumentEditorState,
    receipt: MutableState<CommunitySubmission?>,
    error: MutableState<String>,
    notice: MutableState<String>,
): (String) -> Unit = upload@{ id ->
    val attachment = draft.value.attachments.firstOrNull { it.id == id } ?: return@upload
    // A restart cancels the attachment's previous job and clears its old failure before starting
    // again.
    jobs.remove(id)?.cancel()
    failures.remove(id)
    // The draft id and the generation are captured now, so current can later tell whether the
    // draft was switched or the uploads were reset.
    val localId = draft.value.localId
    val generation = uploadGeneration.intValue
    // The attempt is the generation joined to a random long by '-'. Storing it per id lets a later
    // retry replace it, which makes this attempt stale.
    val attempt = "$generation-${Random.nextLong()}"
    uploadAttempts[id] = attempt
    // The job is stored under the attachment id, so retries, removals and draft switches can
    // cancel it.
    jobs[id] = scope.launch {
        uploadAttachment(
            uploadSlots, failures, attachment, progress, jobs, uploadAttempts, vm, editor, localId, generation, attempt, draft,
            uploadGeneration, receipt, error, notice, scope,
        )
    }
}

/**
 * The post body's block editor over [state]: each text block is a field; media blocks show their
 * upload's progress, failure and retry ([onUpload] with the attachment id).
 */
@Composable
internal fun CommunityDocumentEditor(
    state: CommunityDocumentEditorState,
    editable: Boolean,
    maxCharacters: Int,
    attachments: List<PostAttachment> = emptyList(),
    progress: SnapshotStateMap<String, Pair<Int, String>> = SnapshotStateMap(),
    failures: SnapshotStateMap<String, String> = SnapshotStateMap(),
    onUpload: (String) -> Unit = {},
    maxHeight: Dp = 0.dp,
) {
    val style = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp, lineHeight = 26.sp)
    // The character count covers the text of the whole document, not one block, and drives both
    // the placeholder and the counter.
    val length = documentText(state.nodes).length
    Column(Modifier.fillMaxWidth().heightIn(min = maxHeight), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        state.nodes.forEach { node ->
            key(node.id) {
                // The attribute holds the attachment id of a media block that is still uploading.
                val upload = node.attributes["data-mobile-upload"]
                when {
                    upload != null -> {
                        // An attachment not found in the list shows an empty name.
                        val name = attachments.firstOrNull { it.id == upload }?.file?.name.orEmpty()
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A failure is shown before progress, and progress before the waiting
                            // text.
                            Text(
                                failures[upload]?.let { "$name 上传失败：$it" }
                                    ?: progress[upload]?.let { "$name ${it.second.ifBlank { "上传中" }} ${it.first}%" }
                                    ?: "$name 图片或视频等待上传…",
                                Modifier.weight(1f),
                                fontSize = 13.sp,
                                color = if (upload in failures) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Retry appears only after a failure and restarts the upload through
                            // onUpload with the same attachment id.
                            if (upload in failures) TextButton({ onUpload(upload) }, enabled = editable) { Text("重试") }
                            // Removing cancels the upload first and then drops the block from the
                            // document.
                            TextButton({ state.onCancelUpload(upload); state.remove(node.id) }, enabled = editable) { Text("移除") }
                        }
                    }
                    // Media and rule blocks are read-only rows that show their src, or a dash for
                    // a rule, and can only be removed.
                    node.tag in setOf("img", "video", "hr", "figure") -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (node.tag == "hr") "——" else node.attributes["src"].orEmpty(), Modifier.weight(1f), fontSize = 13.sp)
                        TextButton({ state.remove(node.id) }, enabled = editable) { Text("移除") }
                    }
                    else -> BasicTextField(
                        value = state.fieldValue(node),
                        onValueChange = { state.edit(node, it) },
                        modifier = Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) state.focus(node, state.fieldValue(node).selection) },
                        enabled = editable,
                        textStyle = style,
                        decorationBox = { inner ->
                            if (length == 0 && state.nodes.size == 1) Text("正文", style = style.copy(color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.52f)))
                            inner()
                        },
                    )
                }
            }
        }
        // The counter appears past 90% of the limit. For example, with maxCharacters 10000 it
        // shows above 9000 characters, using integer arithmetic.
        if (length > maxCharacters * 9 / 10) Text("$length/$maxCharacters", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}

/** The editor's toolbar: undo, redo and the media pickers. */
@Composable
internal fun CommunityDocumentToolbar(
    state: CommunityDocumentEditorState,
    editable: Boolean,
    mediaEnabled: Boolean,
    onImages: () -> Unit,
    onVideo: () -> Unit,
    attachmentEnabled: Boolean,
    onAttachment: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Undo and redo follow the editor's own history and are also off while editing is
        // disabled.
        TextButton(state::undo, enabled = editable && state.canUndo) { Text("撤销") }
        TextButton(state::redo, enabled = editable && state.canRedo) { Text("重做") }
        TextButton(onImages, enabled = mediaEnabled) { Text("图片") }
        TextButton(onVideo, enabled = mediaEnabled) { Text("视频") }
        // The attachment button needs both mediaEnabled and attachmentEnabled.
        TextButton(onAttachment, enabled = mediaEnabled && attachmentEnabled) { Text("附件") }
    }
}

/** Adds the topic typed in [tagInput] to the draft's topics (at most 5, each up to 40 characters). */
internal fun addTag(
    tagInput: String,
    draft: MutableState<MobilePostDraft>,
    error: MutableState<String>,
    vm: AppViewModel,
    receipt: MutableState<CommunitySubmission?>,
    notice: MutableState<String>,
) {
    // One leading '#' is removed, with trimming before and after. An input that is empty after
    // this does nothing.
    val tag = tagInput.trim().removePrefix("#").trim()
    if (tag.isEmpty()) return
    // Duplicates are dropped before the limit check. For example, with five topics already,
    // re-adding one of them keeps five and is accepted, which also clears the input.
    val tags = (draft.value.parsedTags + tag).distinct()
    // More than five topics, or a topic longer than 40 characters, sets the error and leaves the
    // draft unchanged.
    if (tags.size > 5 || tag.length > 40) {
        error.value = "最多 5 个话题，每个不超过 40 字"
        return
    }
    change(vm, draft, receipt, error, notice, draft.value.copy(tags = tags.joinToString("，"), pendingTagInput = ""))
}

/**
 * Takes [next] into the composer (as the shorter [openDraft] does) and shows the write page; a
 * cloud read still running is dropped.
 */
internal fun openDraft(
    suppressDisposeSave: MutableState<Boolean>,
    store: CommunityDraftStore,
    skipSave: MutableState<Boolean>,
    draft: MutableState<MobilePostDraft>,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    notice: MutableState<String>,
    cloudGeneration: MutableIntState,
    cloudJob: MutableState<Job?>,
    cloudLoading: MutableState<Boolean>,
    uploadAttempts: MutableMap<String, String>,
    jobs: MutableMap<String, Job>,
    progress: SnapshotStateMap<String, Pair<Int, String>>,
    failures: SnapshotStateMap<String, String>,
    uploadGeneration: MutableIntState,
    explicitlySaved: MutableState<MobilePostDraft>,
    documentSession: MutableIntState,
    receipt: MutableState<CommunitySubmission?>,
    navigatingBack: MutableState<Boolean>,
    page: MutableState<ComposerPage>,
    error: MutableState<String>,
    next: MobilePostDraft,
) {
    // Bumping the generation and clearing the job handle drops any cloud read still running before
    // the draft is replaced.
    cloudGeneration.intValue += 1
    cloudJob.value = null
    cloudLoading.value = false
    // Delegates to the shorter openDraft, which saves, stops uploads and starts a new editor
    // session.
    openDraft(suppressDisposeSave, store, skipSave, draft, saved, saveError, notice, uploadAttempts, jobs, progress, failures, uploadGeneration, explicitlySaved, documentSession, receipt, next)
    // Returning to the write page counts as going back, whichever page the draft was picked on.
    navigatingBack.value = true
    error.value = ""
    page.value = ComposerPage.WRITE
}

/** A local draft's row action: takes [draft] into the composer. */
@Suppress("FunctionName")
internal fun DraftSaveAction(
    draft: MobilePostDraft,
    suppressDisposeSave: MutableState<Boolean>,
    store: CommunityDraftStore,
    skipSave: MutableState<Boolean>,
    draftState: MutableState<MobilePostDraft>,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    notice: MutableState<String>,
    cloudGeneration: MutableIntState,
    cloudJob: MutableState<Job?>,
    cloudLoading: MutableState<Boolean>,
    uploadAttempts: MutableMap<String, String>,
    jobs: MutableMap<String, Job>,
    progress: SnapshotStateMap<String, Pair<Int, String>>,
    failures: SnapshotStateMap<String, String>,
    uploadGeneration: MutableIntState,
    explicitlySaved: MutableState<MobilePostDraft>,
    documentSession: MutableIntState,
    receipt: MutableState<CommunitySubmission?>,
    navigatingBack: MutableState<Boolean>,
    page: MutableState<ComposerPage>,
    error: MutableState<String>,
): () -> Unit = {
    openDraft(
        suppressDisposeSave, store, skipSave, draftState, saved, saveError, notice, cloudGeneration, cloudJob, cloudLoading,
        uploadAttempts, jobs, progress, failures, uploadGeneration, explicitlySaved, documentSession, receipt, navigatingBack,
        page, error, draft,
    )
}

/** A local draft's delete action: asks to confirm deleting [draft]. */
@Suppress("FunctionName")
internal fun DraftDeleteAction(draft: MobilePostDraft, confirmDelete: MutableState<MobilePostDraft?>): () -> Unit = { confirmDelete.value = draft }

/** Stops the open draft's uploads and forgets their progress and failures. */
internal fun mobilePostComposerPageCancelUploads(
    uploadAttempts: MutableMap<String, String>,
    jobs: MutableMap<String, Job>,
    progress: SnapshotStateMap<String, Pair<Int, String>>,
    failures: SnapshotStateMap<String, String>,
    uploadGeneration: MutableIntState,
) {
    // Cancels every job before clearing the maps, so no running upload is left without a handle.
    jobs.values.forEach { it.cancel() }
    jobs.clear()
    uploadAttempts.clear()
    progress.clear()
    failures.clear()
    // Any upload coroutine still finishing now fails current and leaves the draft alone.
    uploadGeneration.intValue += 1
}

/** Saves the draft in hand and shows the drafts page. */
internal fun openArchives(
    store: CommunityDraftStore,
    busy: MutableState<Boolean>,
    picking: MutableState<Boolean>,
    suppressDisposeSave: MutableState<Boolean>,
    skipSave: MutableState<Boolean>,
    draft: MutableState<MobilePostDraft>,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    notice: MutableState<String>,
    archives: MutableState<List<MobilePostDraft>>,
    editor: CommunityDocumentEditorState,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    navigatingBack: MutableState<Boolean>,
    error: MutableState<String>,
    page: MutableState<ComposerPage>,
) {
    // The drafts page cannot be opened while a submit or media pick is running.
    if (busy.value || picking.value) return
    // The list is read, after saving the draft in hand, before the page changes, so the drafts
    // page opens with it.
    openDrafts(suppressDisposeSave, store, skipSave, draft, saved, saveError, notice, archives)
    navigate(editor, focusManager, keyboard, navigatingBack, error, page, ComposerPage.DRAFTS)
}

/** Leaves [page] for the page it was opened from: the preview and my posts their return page, the rest the write page. */
internal fun mobilePostComposerClose(
    page: MutableState<ComposerPage>,
    editor: CommunityDocumentEditorState,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    previewReturn: MutableState<ComposerPage>,
    navigatingBack: MutableState<Boolean>,
    error: MutableState<String>,
    postsReturn: MutableState<ComposerPage>,
) = navigate(
    editor, focusManager, keyboard, navigatingBack, error, page,
    when (page.value) {
        // The preview and posts pages go back to the page they were opened from; every other page
        // goes to the write page.
        ComposerPage.PREVIEW -> previewReturn.value
        ComposerPage.POSTS -> postsReturn.value
        else -> ComposerPage.WRITE
    },
)

/**
 * The composer's back: each page goes back to the one it was opened from (a cloud read still
 * running is dropped); the write and result pages close the composer.
 */
internal fun back(
    busy: MutableState<Boolean>,
    picking: MutableState<Boolean>,
    cloudGeneration: MutableIntState,
    cloudJob: MutableState<Job?>,
    cloudLoading: MutableState<Boolean>,
    page: MutableState<ComposerPage>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    onClose: () -> Unit,
    skipSave: MutableState<Boolean>,
    draft: MutableState<MobilePostDraft>,
    explicitlySaved: MutableState<MobilePostDraft>,
    confirmExit: MutableState<Boolean>,
    suppressDisposeSave: MutableState<Boolean>,
    store: CommunityDraftStore,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    notice: MutableState<String>,
    previewReturn: MutableState<ComposerPage>,
    editor: CommunityDocumentEditorState,
    navigatingBack: MutableState<Boolean>,
    error: MutableState<String>,
    postsReturn: MutableState<ComposerPage>,
    recordReturn: MutableState<ComposerPage>,
) {
    // Back does nothing while a submit or media pick is running.
    if (busy.value || picking.value) return
    // Leaving a page that reads from the cloud cancels that read and clears its loading flag.
    if (page.value in setOf(ComposerPage.DRAFTS, ComposerPage.POSTS, ComposerPage.RECORD)) {
        cloudGeneration.intValue += 1
        cloudJob.value?.cancel()
        cloudLoading.value = false
    }
    when (page.value) {
        // The write and result pages close the composer, which may ask first.
        ComposerPage.WRITE, ComposerPage.RESULT -> close(
            focusManager, keyboard, onClose, busy, picking, skipSave, draft, explicitlySaved, confirmExit,
            suppressDisposeSave, store, saved, saveError, notice,
        )
        // The record page goes back to the page it was opened from.
        ComposerPage.RECORD -> navigate(editor, focusManager, keyboard, navigatingBack, error, page, recordReturn.value)
        else -> mobilePostComposerClose(page, editor, focusManager, keyboard, previewReturn, navigatingBack, error, postsReturn)
    }
}

/**
 * Reads the latest server copy of the post being edited and shows it on its record page; the
 * draft in hand is saved first, and a newer cloud read drops this one.
 */
internal fun `MobilePostComposerPage$reviewLatest`(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    cloudLoading: MutableState<Boolean>,
    draft: MutableState<MobilePostDraft>,
    suppressDisposeSave: MutableState<Boolean>,
    store: CommunityDraftStore,
    skipSave: MutableState<Boolean>,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    notice: MutableState<String>,
    cloudGeneration: MutableIntState,
    api: ComposerRequests,
    accountId: String?,
    viewedPost: MutableState<CommunityPost?>,
    page: MutableState<ComposerPage>,
    recordReturn: MutableState<ComposerPage>,
    editor: CommunityDocumentEditorState,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    navigatingBack: MutableState<Boolean>,
    error: MutableState<String>,
    cloudJob: MutableState<Job?>,
) {
    // Only a draft already on the server, one with a remoteId, can be reviewed, and not while a
    // submit runs.
    if (busy.value || draft.value.remoteId.isBlank()) return
    // The draft in hand is written before the read, unless saving is skipped.
    if (!skipSave.value) persist(suppressDisposeSave, store, skipSave, draft, saved, saveError, notice)
    // Any earlier cloud read is cancelled, and this read gets the next generation. The counter is
    // incremented first, so the value captured is the new one.
    cloudJob.value?.cancel()
    val generation = ++cloudGeneration.intValue
    // The loading flag is set here, before the read starts.
    cloudLoading.value = true
    // Resumes on the main thread, where opening the record page moves focus and the keyboard.
    cloudJob.value = scope.launch(Dispatchers.Main) {
        reviewLatest(
            api, accountId.orEmpty(), generation, draft, cloudGeneration, viewedPost, page, recordReturn, editor,
            focusManager, keyboard, navigatingBack, error, cloudLoading,
        )
    }
}

/** Whether the upload [attempt] of [attachment] is still the draft's current one (same draft, generation and attempt). */
internal fun current(
    localId: String,
    generation: Int,
    uploadAttempts: Map<String, String>,
    attachment: PostAttachment,
    attempt: String,
    draft: MutableState<MobilePostDraft>,
    uploadGeneration: MutableIntState,
): Boolean = draft.value.localId == localId && uploadGeneration.intValue == generation && uploadAttempts[attachment.id] == attempt
