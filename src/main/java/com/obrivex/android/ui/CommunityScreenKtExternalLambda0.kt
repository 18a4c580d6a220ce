/*
 * Wraps a call to CommunityPostContent in a function of a Composer and an Int, so the call can be
 * repeated from stored arguments. The constructor captures the view model, the post, its display
 * flags and text, the selected ids and all event callbacks, plus three Int values named changed.
 * invoke passes each one back in declaration order, followed by the Composer and the Int it
 * receives. Nothing is computed or checked here, so the order of the constructor fields must stay
 * in step with CommunityPostContent's parameter list.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunitySort

class `CommunityScreenKtExternalLambda-0`(
    val `$model`: AppViewModel,
    val `$post`: CommunityPost,
    val `$onAction`: (String) -> Unit,
    val `$liked`: Boolean,
    val `$title`: String,
    val `$tags`: List<String>,
    val `$pinned`: Boolean,
    val `$hidden`: Boolean,
    val `$author`: String,
    val `$verified`: Boolean,
    val `$locked`: Boolean,
    val `$mine`: Boolean,
    val `$subtitle`: String,
    val `$selectedIds`: Set<String>,
    val `$onLike`: () -> Unit,
    val `$onShare`: () -> Unit,
    val `$onReport`: () -> Unit,
    val `$onDelete`: () -> Unit,
    val `$onOpenProfile`: (String?) -> Unit,
    val `$onOpenTopic`: (String) -> Unit,
    val `$onSelect`: (String) -> Unit,
    val `$onReply`: (String?, String?) -> Unit,
    val `$onEdit`: () -> Unit,
    val `$onVote`: (String, String) -> Unit,
    val `$onSort`: (CommunitySort) -> Unit,
    val `$onContent`: (
        String?,
        String?,
        String?,
        String?,
        String?
    ) -> Unit,
    val `$onMore`: (String?, String?) -> Unit,
    val `$onPage`: (String, String, String?) -> Unit,
    val `$onBack`: (String?) -> Unit,
    val `$onRefresh`: (Boolean) -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, changed: Int) {
    // Arguments are positional, and some neighbours share a type, such as liked, pinned and hidden
    // or onLike and onShare. A reorder would still compile but silently swap values.
    CommunityPostContent(
        `$model`,
        `$post`,
        `$onAction`,
        `$liked`,
        `$title`,
        `$tags`,
        `$pinned`,
        `$hidden`,
        `$author`,
        `$verified`,
        `$locked`,
        `$mine`,
        `$subtitle`,
        `$selectedIds`,
        `$onLike`,
        `$onShare`,
        `$onReport`,
        `$onDelete`,
        `$onOpenProfile`,
        `$onOpenTopic`,
        `$onSelect`,
        `$onReply`,
        `$onEdit`,
        `$onVote`,
        `$onSort`,
        `$onContent`,
        `$onMore`,
        `$onPage`,
        `$onBack`,
        `$onRefresh`,
        `$changed`,
        `$changed1`,
        `$changed2`,
        composer,
        changed,
    )
  }
}
