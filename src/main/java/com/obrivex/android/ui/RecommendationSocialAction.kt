package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.obrivex.android.platform.AppListing

internal class RecommendationSocialAction(
    private val listing: AppListing,
    private val onLike: () -> Unit,
    private val onDirt: () -> Unit,
    private val metrics: DisplayedWorkMetrics,
    private val favorited: Boolean?,
    private val onFavorite: () -> Unit,
    private val comments: Long,
    private val onComment: () -> Unit,
) : Function4<Int, Dp, Composer, Int, Unit> {
    override fun invoke(index: Int, width: Dp, composer: Composer, changed: Int) {
        // Record which arguments changed so the group can be skipped when nothing did.
        var dirty = changed
        // Bits 1–2 carry the index state: 2 means unchanged, 4 means changed. They are only worked
        // out when the caller left them as 0.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(index)) 4 else 2)
        }
        // Bits 4–5 do the same for width (16 means unchanged, 32 means changed), compared by its
        // float value.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(width.value)) 32 else 16)
        }
        // The body is skipped only when index and width are both known unchanged and the composer
        // allows skipping.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1906759015, dirty, -1,
                    "com.obrivex.android.ui.RecommendationSocialRow.<anonymous>.<anonymous> (RecommendationPreview.kt:718)"
                )
            }
            // Keying on listing id plus index keeps each slot's remembered state attached to that
            // listing and position when rows move.
            composer.startMovableGroup(-243064758, composer.joinKey(this.listing.id, index))
            // Index 0 is the review and 1 is favorite. Every other index, negative ones included,
            // shows the comment metric.
            when (index) {
                0 -> {
                    composer.startReplaceGroup(-243062866)
                    // Only the width bits (mask 112) are forwarded, because width sits in the same
                    // slot in this call.
                    RecommendationReview(
                        listing = this.listing,
                        width = width,
                        onLike = this.onLike,
                        onDirt = this.onDirt,
                        showWarnings = false,
                        composer = composer,
                        changed = dirty and 112,
                        defaultFlags = 16
                    )
                    composer.endReplaceGroup()
                }

                1 -> {
                    composer.startReplaceGroup(-243060361)
                    // Shifting by 15 moves the width bits into this call's width slot. For
                    // example, unchanged width gives 16 shl 15 = 524288.
                    RecommendationReaction(
                        icon = RecommendationSocialIcons.favorite,
                        selectedIcon = RecommendationSocialIcons.favoriteSelected,
                        label = "收藏",
                        count = this.metrics.favorites,
                        selectedPositive = this.favorited,
                        positiveTint = Color(4294951229L),
                        width = width,
                        onClick = this.onFavorite,
                        showCount = true,
                        positive = false,
                        composer = composer,
                        changed = (dirty shl 15) and 3670016 or 100860342,
                        defaultFlags = 512
                    )
                    composer.endReplaceGroup()
                }

                else -> {
                    composer.startReplaceGroup(-243053593)
                    // Here the shift is 12, so unchanged width gives 16 shl 12 = 65536.
                    RecommendationMetric(
                        icon = RecommendationSocialIcons.comment,
                        label = "评论",
                        count = this.comments,
                        selected = false,
                        activeTint = Color.White,
                        width = width,
                        onClick = this.onComment,
                        composer = composer,
                        changed = (dirty shl 12) and 458752 or 27702
                    )
                    composer.endReplaceGroup()
                }
            }
            composer.endMovableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
