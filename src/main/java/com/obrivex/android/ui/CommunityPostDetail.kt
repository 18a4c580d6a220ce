/*
 * Renders the opened community post from the view model's flows: a deletion confirmation dialog,
 * the header and post through CommunityPostDetailContent, the comment list with the post drawn
 * above it, and at the bottom either an inline comment box or the footer dock. Most per-post UI
 * state (draft, request key, reply target, menus, image viewer index) is remembered under the post
 * id, so it starts over when another post opens. A comment send keeps its idempotency key until
 * the reply target or the trimmed text changes. The rest of the file builds pieces of that page:
 * dock actions, the follow label, the tag rail, the status badge, and a body renderer that lifts
 * leading images into a pager.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommunityInteractionKind
import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.ContentReportTargetType
import com.obrivex.android.platform.isSameCommunityUser
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.obrivex.android.platform.CommunityModerationStatus
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.platform.formatContentTime
import kotlinx.coroutines.CoroutineScope

/**
 * The open community post over the feed (the post in vm.communitySelectedPost): its header (back,
 * author and follow, share, the menu with edit/delete for the author and report for others), the
 * post (title and tags, time and state, its body with images), its comments with a load-more, and
 * the footer dock (the comment input, like, favourite, to the comments). The comment input opens
 * the comment box. Deleting is offered on the viewer's own comments.
 */
@Composable
internal fun CommunityPostDetail(
    vm: AppViewModel,
    onClose: () -> Unit,
    onAuthorClick: (String) -> Unit,
    onRequestLogin: () -> Unit,
    onCategoryClick: (String) -> Unit,
    onTagClick: (String) -> Unit,
) {
    val post by vm.communitySelectedPost.collectAsState()
    val loading by vm.communityDetailLoading.collectAsState()
    val error by vm.communityDetailError.collectAsState()
    val comments by vm.communityComments.collectAsState()
    val commentsLoading by vm.communityCommentsLoading.collectAsState()
    val commentsError by vm.communityCommentsError.collectAsState()
    val commentsHasMore by vm.communityCommentsHasMore.collectAsState()
    val commentsLoadingMore by vm.communityCommentsLoadingMore.collectAsState()
    val loggedIn by vm.loggedIn.collectAsState()
    // Keyed on the post id, so opening another post, or the post becoming null, drops this draft
    // and the sending flag instead of carrying them over.
    var draft by remember(post?.id) { mutableStateOf("") }
    var sending by remember(post?.id) { mutableStateOf(false) }
    // Empty means no key has been made for the comment in the box yet; it is emptied again after a
    // successful send so the next comment gets a fresh one.
    var requestKey by remember(post?.id) { mutableStateOf("") }
    // The comment the request key was made for: the reply target and the text sent.
    var requestKeyFor by remember(post?.id) { mutableStateOf("") }
    // Switches the bottom of the page between the inline comment row and the footer dock.
    var commentBoxOpen by remember(post?.id) { mutableStateOf(false) }
    // The comment a reply answers; the comment box then sends under it.
    var replyTo by remember(post?.id) { mutableStateOf<BulletComment?>(null) }
    // Kept as a MutableState rather than a delegated var because the comments header below writes
    // it and the comment list reads it.
    val authorOnly = remember(post?.id) { mutableStateOf(false) }
    var editing by remember(post?.id) { mutableStateOf(false) }
    // The footer's comment input shows this draft's text; the inline row further down edits draft,
    // not this object.
    val commentDraft = remember(post?.id) { WorkCommentDraft() }
    val profile by vm.profile.collectAsState()
    // Holds keys of deletions in progress; the entry "post:<id>" marks this post's deletion.
    val deletionBusy by vm.communityDeletionBusy.collectAsState()
    val authorFollows by vm.authorFollowMap.collectAsState()
    // Set from the post's menu in the content; while true and a post is loaded, the confirmation
    // dialog below is shown.
    val confirmPostDeletion = remember(post?.id) { mutableStateOf(false) }
    val postMenuOpen = remember(post?.id) { mutableStateOf(false) }
    val followPending = remember(post?.id) { mutableStateOf(false) }
    val postDeletionError = remember(post?.id) { mutableStateOf<String?>(null) }
    // Null keeps the image viewer closed; an index opens it on that image among the post's images,
    // and closing the viewer sets it back to null.
    val imageViewerStartIndex = remember(post?.id) { mutableStateOf<Int?>(null) }
    // Shared by the comment list's paging, the post content above the comments and the footer,
    // whose comments action scrolls this list.
    val listState = rememberLazyListState()
    val detailScope = rememberCoroutineScope()
    // The flag is cleared before the delete call so the dialog closes at once; only a failed
    // delete surfaces, as a toast with a fallback text when no message comes back.
    post?.takeIf { confirmPostDeletion.value }?.let { current ->
        AlertDialog(
            onDismissRequest = { confirmPostDeletion.value = false },
            title = { Text("删除帖子") },
            text = { Text("删除后无法恢复，确定删除这篇帖子吗？") },
            confirmButton = {
                TextButton(onClick = {
                    confirmPostDeletion.value = false
                    vm.deleteCommunityPost(current.id) { ok, message -> if (!ok) showToast(message ?: "删除失败") }
                }) { Text("确定删除") }
            },
            dismissButton = { TextButton(onClick = { confirmPostDeletion.value = false }) { Text("取消") } },
        )
    }
    // Always enabled, so the system back gesture closes the detail even while it is loading or has
    // failed.
    PlatformBackHandler(enabled = true, onBack = onClose)
    // The view is counted once per opened post; a refused count leaves the page as it is.
    LaunchedEffect(post?.id) {
        // With no post loaded nothing is counted; the effect runs again when an id arrives.
        val id = post?.id ?: return@LaunchedEffect
        try {
            vm.recordCommunityView(id)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }
    // The header's follow button needs the author's follow state.
    LaunchedEffect(post?.author?.id, loggedIn) {
        val author = post?.author?.id.orEmpty()
        // Skipped when logged out, when the author id is blank, or when the viewer is the author;
        // profile is read when the effect starts and is not one of its keys.
        if (loggedIn && author.isNotBlank() && !isSameCommunityUser(profile?.id, author)) vm.loadAuthorFollow(author)
    }
    // A local copy, since the delegated post property cannot be smart-cast to non-null.
    val current = post
    // The composer is drawn over the page only with a post and a profile; profile is re-read with
    // !! because the delegated property cannot be smart-cast.
    if (editing && current != null && profile != null) {
        MobilePostComposer(vm, profile!!.id, current.appId, current.postType, {
            // Editing is cleared first so the composer leaves composition, then the post and the
            // feed are asked for again so the edit shows in both.
            editing = false
            vm.retryCommunityPost()
            vm.refreshCommunity()
        }, current.id)
    }
    Column(Modifier.fillMaxSize().background(AppPalette.surface)) {
        if (current != null) {
            // Ownership needs a login and the same user id, and the post counts as being deleted
            // while its "post:<id>" key is busy; a report while logged out, or one
            // openContentReport refuses, asks for login instead.
            CommunityPostDetailContent(
                post = current,
                authorFollow = authorFollows[current.author.id],
                viewerUserId = profile?.id.orEmpty(),
                loggedIn = loggedIn,
                postOwnedByViewer = loggedIn && isSameCommunityUser(profile?.id, current.author.id),
                deletingPost = "post:${current.id}" in deletionBusy,
                vm = vm,
                followPending = followPending,
                postMenuOpen = postMenuOpen,
                postDeletionError = postDeletionError,
                confirmPostDeletion = confirmPostDeletion,
                sharePost = rememberCommunityPostShare(current.id, current.title),
                onClose = onClose,
                onAuthorClick = onAuthorClick,
                onRequestLogin = onRequestLogin,
                onEditPost = { editing = true },
                onReportPost = {
                    val target = ContentReportTarget(ContentReportTargetType.COMMUNITY_POST, current.id, current.title)
                    if (!loggedIn || !vm.openContentReport(target)) onRequestLogin()
                },
            )
        } else {
            // Without a post only a back button is drawn, so the page can be left while loading or
            // after a failure.
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                AppBackButton(onClick = onClose)
            }
        }
        when {
            // The spinner shows only while there is no post yet; once a post is present, a reload
            // keeps drawing it in the else branch.
            current == null && loading -> CircularProgressIndicator(Modifier.padding(24.dp).align(Alignment.CenterHorizontally))
            // The error text falls back to a generic message, and retry reloads through the view
            // model.
            current == null -> Column(Modifier.padding(24.dp)) {
                Text(error ?: "帖子加载失败", color = AppPalette.textSecondary)
                TextButton(onClick = vm::retryCommunityPost) { Text("重试") }
            }
            else -> {
                // The post's image URLs in document order, parsed again only when the content
                // changes; these indexes are the ones the image viewer opens at.
                val images = remember(current.content) { documentImages(readCommunityDocument(current.content)) }
                // Each comment is mapped to the shared work-comment model under this post's id,
                // recomputed when the list or the post changes.
                val workComments = remember(comments, current.id) { comments.map { it.asWorkComment(current.id) } }
                // The enclosing Column scope is captured here so PostDetailCommentsContent can lay
                // the post out in it from inside the list's content lambda.
                val column = this@Column
                // The comment rows verify their creators and like through the view model they are given.
                CompositionLocalProvider(LocalCommentViewModel provides vm) { WorkCommentList(
                    comments = workComments,
                    authorOnly = authorOnly.value,
                    viewerUserId = profile?.id.orEmpty(),
                    loading = commentsLoading || commentsLoadingMore,
                    error = commentsError,
                    hasMore = commentsHasMore,
                    onLoadMore = vm::loadMoreCommunityComments,
                    onRetry = vm::retryCommunityComments,
                    onReply = { comment ->
                        replyTo = comment
                        commentBoxOpen = true
                    },
                    onDelete = { comment, done ->
                        vm.deleteCommunityComment(current.id, comment.id) { ok, message ->
                            done(ok)
                            // The row's done callback gets the outcome before any toast, and only
                            // a failure shows one, with a fallback text.
                            if (!ok) showToast(message ?: "删除失败")
                        }
                    },
                    onReport = { comment ->
                        val target = ContentReportTarget(ContentReportTargetType.COMMUNITY_COMMENT, comment.id, "评论：" + comment.content.take(36))
                        if (!loggedIn || !vm.openContentReport(target)) onRequestLogin()
                    },
                    pagingState = listState,
                    content = {
                        PostDetailCommentsContent(
                            null, commentsLoading, commentsLoadingMore, listState, commentsHasMore, commentsError,
                            vm::loadMoreCommunityComments, column, current,
                            onCategoryClick = onCategoryClick,
                            onTagClick = onTagClick,
                            onCommunityClick = { appId, type ->
                                onClose()
                                vm.selectWorkCommunity(appId, type)
                            },
                            postImages = images,
                            imageViewerStartIndex = imageViewerStartIndex,
                            authorOnly = authorOnly,
                        )(this)
                    },
                ) }
            }
        }
        // The inline row replaces the footer dock while the comment box is open.
        if (current != null && commentBoxOpen) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("说点什么…") },
                    enabled = !sending,
                )
                // Sending needs non-blank text and no send in flight; the text field is also
                // disabled while sending.
                TextButton(
                    enabled = draft.isNotBlank() && !sending,
                    onClick = {
                        if (!loggedIn) return@TextButton onRequestLogin()
                        // One key per comment, so a resend of the same comment after a failure is not
                        // posted twice, while an edited one or one under another comment gets a new key.
                        val comment = "${replyTo?.id.orEmpty()}\n${draft.trim()}"
                        if (requestKey.isEmpty() || requestKeyFor != comment) {
                            // Example: a top-level "hi" gives the string "\nhi" and a new key;
                            // after a failure, resending "hi " trims to the same string and reuses
                            // the key, while "hi!" or a reply under comment c1 ("c1\nhi") makes a
                            // new key.
                            requestKey = vm.newCommunityRequestKey("comment")
                            requestKeyFor = comment
                        }
                        sending = true
                        vm.submitCommunityComment(current.id, draft.trim(), parentId = replyTo?.id, idempotencyKey = requestKey, onDone = { submission, message ->
                            sending = false
                            if (submission != null) {
                                // On success the draft, key and reply target are cleared and the
                                // box closes, so the next comment starts fresh; on failure they
                                // stay, so a resend reuses the key.
                                draft = ""
                                requestKey = ""
                                replyTo = null
                                commentBoxOpen = false
                            } else {
                                // A failed send keeps the box open with its text and shows the
                                // message, or a fallback.
                                showToast(message ?: "评论失败")
                            }
                        })
                    },
                ) { Text("发送") }
            }
        } else if (current != null) {
            // The footer's like and favourite toggles ask for login when logged out; the call
            // returns a composable, which the trailing () draws here.
            CommunityPostDetailFooter(
                openEditor = { commentBoxOpen = true },
                commentDraft = commentDraft,
                post = current,
                onToggleInteraction = { kind -> if (!loggedIn) onRequestLogin() else vm.toggleCommunityPostInteraction(current.id, kind) },
                detailScope = detailScope,
                notificationListState = listState,
            )()
        }
    }
    // The viewer is composed after the page's Column so it sits over it.
    val viewerIndex = imageViewerStartIndex.value
    if (current != null && viewerIndex != null) {
        // A separate remember from the one in the list, so the viewer keeps its own cached list of
        // the same images.
        val images = remember(current.content) { documentImages(readCommunityDocument(current.content)) }
        CommunityImageViewerDialog(images, viewerIndex) { imageViewerStartIndex.value = null }
    }
}

/** The comments' header: all comments with their count, or only the author's. */
@Composable
internal fun PostDetailCommentsHeader(post: CommunityPost, authorOnly: MutableState<Boolean>) {
    Column(Modifier.padding(horizontal = 20.dp)) {
        HorizontalDivider(color = AppPalette.divider)
        // The tab choice writes authorOnly, which the comment list reads to show all comments or
        // only the author's.
        WorkCommentTabs(post.commentCount, authorOnly.value) { authorOnly.value = it }
    }
}

/** The follow button's label: following once the author's follow state says so. */
@Composable
internal fun FollowButtonLabel(loggedIn: Boolean, authorFollow: UserSocialProfile?, followPending: MutableState<Boolean>) {
    // Only a logged-in viewer whose follow state says followingByMe reads as following; a missing
    // state shows the follow label.
    Text(if (loggedIn && authorFollow?.followingByMe == true) "已关注" else "关注", fontSize = 13.sp, maxLines = 1)
}

/** The footer's comment input: shows the comment being written and opens the comment box. */
internal fun commentInput(openEditor: () -> Unit, commentDraft: WorkCommentDraft): @Composable (Modifier) -> Unit = { modifier ->
    Row(
        modifier.heightIn(min = 44.dp).clip(AppCorners.control).background(AppPalette.divider.copy(alpha = 0.4f)).clickable(onClick = openEditor).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank draft shows the placeholder; the text is cut to one line.
        Text(commentDraft.value.text.ifBlank { "说点什么…" }, color = AppPalette.textSecondary, fontSize = 14.sp, maxLines = 1)
    }
}

/** The footer's dock actions for [post]. */
internal fun postActions(
    post: CommunityPost,
    onToggleInteraction: (CommunityInteractionKind) -> Unit,
    detailScope: CoroutineScope,
    notificationListState: LazyListState,
): @Composable (Modifier) -> Unit = { modifier -> PostDetailActions(post, onToggleInteraction, detailScope, notificationListState)(modifier) }

/**
 * Likes share the colour of an active follow button.
 */
internal val CommunityLikeColor = FollowButtonColors.active

/** One dock action: its icon (tinted [activeColor] when [active]) over its count; [label] names it. */
@Composable
internal fun PostDockAction(
    label: String,
    value: String,
    icon: ImageVector,
    active: Boolean = false,
    activeColor: Color = AppPalette.textPrimary,
    onClick: () -> Unit,
) {
    Column(
        Modifier.clip(AppCorners.control).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both the icon and the count take activeColor when active; inactive, the icon uses the
        // primary text colour and the count the secondary one.
        Icon(icon, label, Modifier.size(22.dp), tint = if (active) activeColor else AppPalette.textPrimary)
        Text(value, fontSize = 12.sp, color = if (active) activeColor else AppPalette.textSecondary)
    }
}

/**
 * Formats a count for the dock through formatInteractionCount.
 */
internal fun Long.compactCount(): String = formatInteractionCount(this)

/** Scrolls the post's page to its comments (the item after the post). */
internal suspend fun LazyListState.scrollToComments() = animateScrollToItem(1)

/** The post's title with its category and topics. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.CommunityPostCategories(post: CommunityPost, onCategoryClick: (String) -> Unit, onTagClick: (String) -> Unit) =
    PostTitleAndTagsContent(post, onCategoryClick, onTagClick)(this)

/** The post's time and state. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.CommunityPostMeta(post: CommunityPost) = PostCreatedAtContent(post)(this)

/** The post's category and its topics, each opening the feed it names. */
@Composable
internal fun CommunityPostTagRail(post: CommunityPost, onCategoryClick: (String) -> Unit, onTagClick: (String) -> Unit) {
    // A blank category name hides the category; a category tap passes its code, a tag tap passes
    // the tag's name.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (post.category.name.isNotBlank()) Text(
            post.category.name,
            Modifier.clip(AppCorners.control).clickable { onCategoryClick(post.category.code) }.padding(horizontal = 6.dp, vertical = 2.dp),
            color = AppPalette.textSecondary,
            fontSize = 13.sp,
        )
        post.tags.forEach { tag ->
            Text(
                "#${tag.name}",
                Modifier.clip(AppCorners.control).clickable { onTagClick(tag.name) }.padding(horizontal = 6.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
            )
        }
    }
}

/** The post's body; a tap on an image opens it at its index among [postImages]. */
@Composable
internal fun RestrictedMarkdown(markdown: String, postImages: List<String>, onImageClick: (Int) -> Unit, trimLeadingMarkdownMedia: Boolean) {
    // The markdown is parsed once per distinct string.
    val nodes = remember(markdown) { readCommunityDocument(markdown) }
    // With trimming, the images the body starts with (blocks holding only images) show as a pager
    // above it, and the body starts after them.
    val leading = remember(nodes, trimLeadingMarkdownMedia) {
        // takeWhile stops at the first block with text, with no image, or with a video: for
        // [image, image, paragraph, image] only the first two lead, and the last image stays in
        // the body.
        if (!trimLeadingMarkdownMedia) emptyList()
        else nodes.takeWhile { node -> node.plain().isBlank() && node.all().any { it.tag == "img" } && node.all().none { it.tag == "video" } }
    }
    // With trimming off or no leading images, the whole markdown goes to RestrictedMarkdownBody.
    if (leading.isEmpty()) return RestrictedMarkdownBody(markdown, postImages, allowRestrictedMedia = true, onImageClick = onImageClick)
    val blocks = remember(leading) {
        // Images are taken in document order from the leading blocks; one without a src is
        // dropped, and a missing alt becomes empty.
        leading.flatMap { node -> node.all().filter { it.tag == "img" }.toList() }
            .mapNotNull { image -> image.attributes["src"]?.let { CommunityMarkdownBlock.Image(it, image.attributes["alt"].orEmpty()) } }
    }
    CommunityMarkdownImagePager(blocks, postImages, onImageClick)
    Spacer(Modifier.height(12.dp))
    // The body resumes after the blocks shown in the pager.
    NativeDocumentNodes(nodes.drop(leading.size), postImages, allowVideo = true, onImage = onImageClick)
}

/** A post's leading images, one page each; the pager takes the ratio of the image loaded last. */
@Composable
private fun CommunityMarkdownImagePager(blocks: List<CommunityMarkdownBlock.Image>, postImages: List<String>, onImageClick: (Int) -> Unit) {
    // One page per leading image.
    val pager = rememberPagerState { blocks.size }
    // Starts at 4:3 and resets when the images change; ImageBlockContent receives this state to
    // write the ratio of the image it loads.
    val imageRatio = remember(blocks) { mutableStateOf(4f / 3f) }
    val imageUrls = remember(blocks) { blocks.map { it.url } }
    // The ratio is held between 0.5 and 2, so an image reporting 0.2 gives a 0.5 box; a tap opens
    // the viewer at the image's index in postImages, or at 0 when it is not in that list.
    HorizontalPager(pager, Modifier.fillMaxWidth().aspectRatio(imageRatio.value.coerceIn(0.5f, 2f)).clip(AppCorners.card)) { page ->
        Box(Modifier.fillMaxSize().clickable { onImageClick(postImages.indexOf(blocks[page].url).coerceAtLeast(0)) }) {
            // Each page gets the full URL list and the current page along with its own block.
            ImageBlockContent(blocks[page], imageRatio, imageUrls, pager.currentPage)
        }
    }
}

/**
 * Post times are worded by formatContentTime.
 */
internal fun toReadableCommunityTime(value: String): String = formatContentTime(value)

/** The post's moderation state, as its result page words it. */
@Composable
internal fun CommunityStatusBadge(status: CommunityModerationStatus) {
    // Uses the first text of the pair composerResultCopy returns for this state.
    Text(composerResultCopy(status).first, color = AppPalette.textSecondary, fontSize = 13.sp, lineHeight = 24.sp)
}
