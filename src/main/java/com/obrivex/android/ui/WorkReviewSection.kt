/*
 * Shows a work's reviews, driven by the view model's review flows and by local state remembered
 * per listing id, so opening another work resets the filter, sort, dialogs and expanded cards. A
 * change to filter or sort reloads the reviews. Actions that need an account go through signedIn,
 * which calls onRequestLogin instead when logged out. Each review becomes a card item in a bounded
 * lazy list, followed by a separate replies item when expanded. Dialogs open from nullable targets
 * and close themselves only after the view model reports success. HomeStoreReviewCardContent
 * renders the same card outside a lazy list.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppReview
import com.obrivex.android.platform.AppReviewReply

/**
 * A work's 评价 section: the rating overview with its write button, the filter and sort toolbar,
 * the review cards (ReviewCardLazyListLambda) with their replies, and the editor, reply and report
 * dialogs, over the view model's review members.
 */
@Composable
internal fun WorkReviewSection(vm: AppViewModel, listing: AppListing, onRequestLogin: () -> Unit) {
    // Each collected flow recomposes the section when the view model publishes a new value.
    val reviews by vm.listingReviews.collectAsState()
    val stats by vm.reviewStats.collectAsState()
    val total by vm.reviewTotal.collectAsState()
    val myReview by vm.myReview.collectAsState()
    val replies by vm.reviewReplies.collectAsState()
    val loggedIn by vm.loggedIn.collectAsState()
    val profile by vm.profile.collectAsState()
    // Every local state is keyed on listing.id, so it starts over for each work.
    var filter by remember(listing.id) { mutableStateOf("all") }
    var sort by remember(listing.id) { mutableStateOf("latest") }
    var editorOpen by remember(listing.id) { mutableStateOf(false) }
    var editing by remember(listing.id) { mutableStateOf<AppReview?>(null) }
    var replyTarget by remember(listing.id) { mutableStateOf<Pair<AppReview, AppReviewReply?>?>(null) }
    var reportTarget by remember(listing.id) { mutableStateOf<Pair<AppReview, AppReviewReply?>?>(null) }
    var expanded by remember(listing.id) { mutableStateOf(emptySet<String>()) }
    // Runs again whenever the work, the sort or the filter changes, passing the current values to
    // loadReviews.
    LaunchedEffect(listing.id, sort, filter) { vm.loadReviews(listing.id, sort, filter) }
    // Runs the action when logged in and otherwise asks the caller to start a login.
    fun signedIn(action: () -> Unit) = if (loggedIn) action() else onRequestLogin()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Writing is offered unless the loaded profile's id equals the work's authorId. The editor
        // opens with myReview, so an existing review is edited rather than duplicated.
        homeStoreReviewOverview(
            stats = stats,
            total = total,
            canWrite = profile?.id != listing.authorId,
            writeLabel = if (myReview != null) "修改评价" else "写评价",
            onWrite = { signedIn { editing = myReview; editorOpen = true } },
        )
        homeStoreReviewToolbar(filter, sort, { filter = it }, { sort = it })
        // A LazyColumn needs a bounded height when nested in a vertically scrolling parent, and
        // heightIn caps it at 640dp.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 640.dp)) {
            // open is read once per review for this composition. Both the card and the replies
            // item use it.
            reviews.forEach { review ->
                val open = review.id in expanded
                // Opening a card adds its id to expanded and loads its replies, while closing only
                // removes the id. Reply, like and report go through signedIn, but edit and delete
                // do not.
                ReviewCardLazyListLambda(
                    review = review,
                    onToggleLike = { signedIn { vm.toggleReviewLike(review.id) } },
                    expanded = open,
                    onToggleReplies = {
                        expanded = if (open) expanded - review.id else expanded + review.id
                        if (!open) vm.loadReviewReplies(review.id)
                    },
                    onReply = { reply -> signedIn { replyTarget = review to reply } },
                    onEdit = { editing = review; editorOpen = true },
                    onDelete = { vm.deleteReview(listing.id, review.id) },
                    onReport = { signedIn { reportTarget = review to null } },
                )(this)
                // Replies are looked up by review id, and a review with no loaded entry shows an
                // empty replies item.
                if (open) {
                    reviewReplyItems(this, review, replies[review.id].orEmpty(), vm, { reply -> signedIn { replyTarget = review to reply } }) { reply ->
                        signedIn { reportTarget = review to reply }
                    }
                }
            }
        }
    }
    // The editor receives the review being edited, or null for a new one. It closes only when the
    // submit reports success, so after a failure it stays open.
    if (editorOpen) {
        homeStoreReviewEditorDialog(editing, { editorOpen = false }) { rating, content ->
            vm.submitReview(listing.id, rating, content, editing?.id) { ok -> if (ok) editorOpen = false }
        }
    }
    // The dialog is titled with the reply's author when answering a reply and with the review's
    // author otherwise. The reply's id and user id are null for a top-level reply.
    replyTarget?.let { (review, reply) ->
        homeStoreReplyEditorDialog(reply?.homeStoreDisplayName() ?: review.homeStoreDisplayName(), { replyTarget = null }) { content ->
            vm.submitReviewReply(review.id, content, reply?.id, reply?.userId) { ok -> if (ok) replyTarget = null }
        }
    }
    // The report dialog closes only when the report succeeds.
    reportTarget?.let { (review, reply) ->
        homeStoreReportDialog({ reportTarget = null }) { reason ->
            // A reply is a work comment too, so it is reported as one under its own id.
            vm.reportReview(reply?.id ?: review.id, reason) { ok -> if (ok) reportTarget = null }
        }
    }
}

/** The replies under an expanded review card. */
private fun reviewReplyItems(
    scope: LazyListScope,
    review: AppReview,
    replies: List<AppReviewReply>,
    vm: AppViewModel,
    onReply: (AppReviewReply) -> Unit,
    onReport: (AppReviewReply) -> Unit,
) {
    // The "review-replies:" prefix keeps this key distinct from the same review's "review:" card
    // key, because keys in one LazyColumn must be unique.
    scope.item(key = "review-replies:${review.id}") {
        Column(Modifier.padding(start = 36.dp, bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            replies.forEach { reply ->
                homeStoreReplyRow(
                    reply = reply,
                    onToggleLike = { vm.toggleReplyLike(review.id, reply.id) },
                    onReply = { onReply(reply) },
                    onDelete = { vm.deleteReviewReply(review.id, reply.id) },
                    onReport = { onReport(reply) },
                )
            }
        }
    }
}

/** A review's author, stars, time and text. */
@Composable
private fun HomeStoreReviewHeader(review: AppReview) {
    // A 32dp avatar beside a column holding the name with its author and version chips, then the
    // stars and time.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        homeStoreReviewAvatar(review.avatarUrl, review.homeStoreDisplayName(), Modifier.size(32.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(review.homeStoreDisplayName(), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                if (review.isAuthor) homeStoreAuthorBadge()
                if (review.version.isNotBlank()) homeStoreMetaChip(review.version)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                homeStoreRatingStars(review.rating.toDouble(), size = 12)
                // createdAt is shown as given and is omitted when empty.
                if (review.createdAt.isNotEmpty()) Text(review.createdAt, color = MaterialTheme.colorScheme.secondary, fontSize = 10.sp)
            }
        }
    }
    // The review text sits 6dp below the header row, outside it, so it spans the full width.
    Spacer(Modifier.height(6.dp))
    Text(review.content, fontSize = 14.sp, lineHeight = 20.sp)
}

/** One review card as an item of a lazy list, with its action links (the Review*Item classes). */
internal fun homeStoreReviewCardContent(
    review: AppReview,
    onToggleLike: () -> Unit,
    expanded: Boolean,
    onToggleReplies: () -> Unit,
    onReply: (AppReviewReply?) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
    scope: LazyListScope,
) {
    // The key follows the review id, so the lazy list keeps a card's item state when reviews
    // reorder.
    scope.item(key = "review:${review.id}") {
        Column(Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
            HomeStoreReviewHeader(review)
            Spacer(Modifier.height(6.dp))
            // The action links sit in a horizontal lazy row, so they scroll sideways if they don't
            // fit.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                item { ReviewLikeItem(review, onToggleLike)(this) }
                item { ReviewRepliesItem(review, expanded, onToggleReplies)(this) }
                item { ReviewReplyItem(onReply)(this) }
                // The owner's editable reviews get edit and delete, and every other review gets
                // report. The two never appear together.
                if (review.mineEditable) {
                    item { ReviewEditItem(onEdit)(this) }
                    item { ReviewDeleteItem(onDelete)(this) }
                } else {
                    item { ReviewReportItem(onReport)(this) }
                }
            }
        }
    }
}

/** A review card's content outside a lazy list: the review, its actions and, expanded, its replies. */
@Composable
fun HomeStoreReviewCardContent(
    review: AppReview,
    onToggleLike: () -> Unit,
    repliesExpanded: Boolean,
    onToggleReplies: () -> Unit,
    onReply: (AppReviewReply) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
    replies: List<AppReviewReply>,
    onToggleReplyLike: (AppReviewReply) -> Unit,
    onDeleteReply: (AppReviewReply) -> Unit,
    onReportReply: (AppReviewReply) -> Unit,
) {
    Column(Modifier.padding(14.dp)) {
        HomeStoreReviewHeader(review)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The label joins a liked state and a formatted count, for example "已赞 " followed by
            // the count.
            homeStoreReviewAction(
                text = (if (review.likedByMe) "已赞 " else "赞 ") + formatInteractionCount(review.likeCount),
                selected = review.likedByMe,
                onClick = onToggleLike,
            )
            // The label shows the reply count followed by "条回复" and then 收起 or 展开 depending on the
            // expanded state.
            homeStoreReviewAction(
                text = formatInteractionCount(review.replyCount.toLong()) + " 条回复 " + (if (repliesExpanded) "收起" else "展开"),
                selected = repliesExpanded,
                onClick = onToggleReplies,
            )
            if (review.mineEditable) {
                homeStoreReviewAction("修改", onClick = onEdit)
                homeStoreReviewAction("删除", danger = true, onClick = onDelete)
            } else {
                homeStoreReviewAction("举报", onClick = onReport)
            }
        }
        // When expanded, replies are listed inline with an 8dp gap above each. Each callback
        // receives its reply.
        if (repliesExpanded) {
            replies.forEach { reply ->
                Spacer(Modifier.height(8.dp))
                homeStoreReplyRow(reply, { onToggleReplyLike(reply) }, { onReply(reply) }, { onDeleteReply(reply) }, { onReportReply(reply) })
            }
        }
    }
}

/** The frame of the reply and report dialogs: title, one text field, cancel and submit. */
@Composable
fun HomeStoreSimpleTextDialogContent(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
    canSubmit: Boolean,
    submitText: String,
) {
    Column(Modifier.padding(18.dp)) {
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        // The field grows from 3 to 6 lines as text is added.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(placeholder) },
            minLines = 3,
            maxLines = 6,
        )
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f), shape = AppCorners.control) { Text("取消") }
            // Submit stays disabled until the caller's canSubmit allows it, while cancel is always
            // enabled.
            Button(onClick = onSubmit, modifier = Modifier.weight(1f), enabled = canSubmit, shape = AppCorners.control) { Text(submitText) }
        }
    }
}
