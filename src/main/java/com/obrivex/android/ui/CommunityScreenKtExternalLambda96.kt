/*
 * Holds the arguments for CommunityPostDetail and repeats that call when invoked. The stored
 * arguments cover the post and its comment page state (items, loading and end flags, next cursor),
 * the lock and author flags, the markdown selection and every detail callback. invoke forwards
 * each stored field in declaration order, then the Composer and the Int it is given, and does no
 * work of its own. The field order must match CommunityPostDetail's parameters exactly.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import com.obrivex.android.platform.CommunityPost

class `CommunityScreenKtExternalLambda-96`(
    val `$model`: AppViewModel,
    val `$post`: CommunityPost,
    val `$onBack`: () -> Unit,
    val `$items`: List<CommunityCommentItem>,
    val `$isLoading`: Boolean,
    val `$isEnd`: Boolean,
    val `$nextCursor`: String?,
    val `$isLocked`: Boolean,
    val `$isAuthor`: Boolean,
    val `$liked`: Boolean,
    val `$subtitle`: String,
    val `$selectedMarkdownIds`: Set<String>,
    val `$onRetry`: () -> Unit,
    val `$onCancelComment`: () -> Unit,
    val `$onCommentPending`: () -> Unit,
    val `$onMarkdownSelectionChange`: (Set<String>) -> Unit,
    val `$onDeleteSelectedMarkdown`: (List<String>) -> Unit,
    val `$onOptionsClose`: (Int) -> Unit,
    val `$onVote`: (String, String) -> Unit,
    val `$onShare`: () -> Unit,
    val `$onLoadComments`: (String) -> Unit,
    val `$onCommentMarkdown`: (String) -> Unit,
    val `$onSubmitComment`: (String, String, String?, Boolean) -> Unit,
    val `$onOpenLink`: (String) -> Unit,
    val `$onReplyTargetChange`: (String?, String?) -> Unit,
    val `$onEdit`: () -> Unit,
    val `$onReport`: (String) -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, changed: Int) {
    // Several positional arguments repeat a type, such as isLoading, isEnd, isLocked, isAuthor and
    // liked, or the no-argument callbacks onRetry, onCancelComment and onCommentPending. After a
    // reorder these would still compile but bind to the wrong parameters.
    CommunityPostDetail(
        `$model`,
        `$post`,
        `$onBack`,
        `$items`,
        `$isLoading`,
        `$isEnd`,
        `$nextCursor`,
        `$isLocked`,
        `$isAuthor`,
        `$liked`,
        `$subtitle`,
        `$selectedMarkdownIds`,
        `$onRetry`,
        `$onCancelComment`,
        `$onCommentPending`,
        `$onMarkdownSelectionChange`,
        `$onDeleteSelectedMarkdown`,
        `$onOptionsClose`,
        `$onVote`,
        `$onShare`,
        `$onLoadComments`,
        `$onCommentMarkdown`,
        `$onSubmitComment`,
        `$onOpenLink`,
        `$onReplyTargetChange`,
        `$onEdit`,
        `$onReport`,
        `$changed`,
        `$changed1`,
        `$changed2`,
        composer,
        changed,
    )
  }
}
