/*
 * Decides when feed ads may appear, using persisted impression timestamps, a persisted frequency
 * config and in-memory engagement counters gathered since the last impression. Composables below
 * report previews, foreground time and visible works into the shared policy, and each report bumps
 * revision. A caller checks eligibility, then reserve holds one token. Then shown records the
 * impression and resets the counters, while release frees the token and, on failure, starts a
 * backoff.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.KeyValueStore
import com.obrivex.android.platform.MobileAdFrequencyConfig
import com.obrivex.android.platform.nowEpochMillis
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.random.Random
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import kotlinx.coroutines.delay

class FeedAdPolicy(
    private val store: KeyValueStore,
    private val now: () -> Long = ::nowEpochMillis,
    private val nextGap: (() -> Int)? = null,
    private val requireDiscoveryQualification: Boolean = true,
) {
    /**
     * Incremented on every state change, so collectors re-run eligibility checks.
     */
    val revision = MutableStateFlow(0)
    /**
     * A missing or unparsable stored config falls back to the default config.
     */
    var config by mutableStateOf(
        runCatching {
            MobileAdFrequencyConfig.fromJson(JsonValue.parse(store.getString(frequencyKey).orEmpty()))
        }.getOrElse {
            MobileAdFrequencyConfig()
        },
    )
        private set
    /**
     * Engagement counters below are cleared whenever an impression is recorded.
     */
    private val previews = linkedSetOf<String>()
    private val playedMillis = linkedMapOf<String, Long>()
    private val seen = linkedSetOf<String>()
    /**
     * Seen-work count needed before a later discovery ad; relies on config being initialised above
     * it.
     */
    private var gap = rollGap()
    private val shownTokens = linkedSetOf<String>()
    /**
     * Unparsable entries are dropped, and sorting makes lastOrNull the most recent impression.
     */
    private var impressions = store.getString(shownKey).orEmpty()
        .split(',')
        .mapNotNull(String::toLongOrNull)
        .sorted()
        .toMutableList()
    private var playerOpen = false
    private var pending: String? = null
    private var pendingPlacement: FeedAdPlacement? = null
    private var failedAt: Long? = null
    private var failedPlacement: FeedAdPlacement? = null

    fun configure(value: MobileAdFrequencyConfig) {
        value.validated()
        if (value == config) return
        store.putString(frequencyKey, value.toJson().serialized())
        val regenerate =
            value.discovery.minWorksBetweenAds != config.discovery.minWorksBetweenAds ||
                value.discovery.maxWorksBetweenAds != config.discovery.maxWorksBetweenAds
        config = value
        if (regenerate) gap = rollGap()
        // A reservation whose placement is now disabled is discarded.
        if (pendingPlacement?.let(::enabled) == false) {
            pending = null
            pendingPlacement = null
        }
        changed()
    }

    /**
     * Random.nextInt excludes its upper bound, hence the +1; with min 3 and max 5 the roll is 3, 4
     * or 5, and an injected value is clamped into the same range.
     */
    private fun rollGap(): Int {
        val discovery = config.discovery
        return (nextGap?.invoke() ?: Random.nextInt(
            discovery.minWorksBetweenAds,
            discovery.maxWorksBetweenAds + 1,
        )).coerceIn(discovery.minWorksBetweenAds, discovery.maxWorksBetweenAds)
    }

    fun enabled(placement: FeedAdPlacement) =
        if (placement == FeedAdPlacement.Recommendation) config.enabled else config.discovery.enabled

    fun failureBackoffMillis(placement: FeedAdPlacement): Long =
        (if (placement == FeedAdPlacement.Recommendation) config.failureBackoffSeconds else config.discovery.failureBackoffSeconds) * 1_000L

    fun setPlayerOpen(open: Boolean) {
        playerOpen = open
        changed()
    }

    fun playTick(id: String, millis: Long) {
        if (!playerOpen || !config.enabled || id.isBlank() || millis <= 0) return
        // Each tick adds at most 1,000 ms, and a work's total stops at 7,200,000 ms (two hours).
        playedMillis[id] = (playedMillis[id] ?: 0).plus(millis.coerceAtMost(1_000)).coerceAtMost(7_200_000)
        changed()
    }
    fun previewVisible(id: String) {
        // Each id counts once, and only while the player is closed.
        if (!playerOpen && config.enabled && config.previewEnabled && id.isNotBlank() && previews.add(id)) changed()
    }
    /**
     * Adds no counter; only triggers a recheck of time-based limits.
     */
    fun foregroundTick(millis: Long) { if (millis > 0) changed() }

    fun workVisible(id: String) {
        if (!config.discovery.enabled || playerOpen || id.isBlank()) return
        if (seen.add(id)) changed()
    }

    fun eligible(placement: FeedAdPlacement): Boolean {
        val time = now()
        // Calendar day bucket in UTC+8.
        val today = ((time + 28_800_000L) / 86_400_000L)
        val todayCount = impressions.count { ((it + 28_800_000L) / 86_400_000L) == today }
        // Impressions after this instant count toward the ten-minute limit.
        val window = time - 600_000L
        val windowCount = impressions.count { it > window }
        val previous = impressions.lastOrNull()
        if (!enabled(placement) || playerOpen || MobileAdPlacements.fullscreenOpen) return false
        // A recent failed load blocks every placement until the failed placement's backoff has
        // passed.
        failedAt?.let { if (time - it < failureBackoffMillis(checkNotNull(failedPlacement))) return false }
        if (placement == FeedAdPlacement.Recommendation) {
            if (config.dailyLimit > 0 && todayCount >= config.dailyLimit) return false
            if (config.rollingTenMinuteLimit > 0 && windowCount >= config.rollingTenMinuteLimit) return false
            // With no prior impression, elapsed is Long.MAX_VALUE, so any interval test passes.
            val elapsed = previous?.let { time - it } ?: Long.MAX_VALUE
            val played = playedMillis.values.count { it >= config.minPlaySecondsPerWork * 1_000L }
            val didPlay = played >= config.playedWorksThreshold || playedMillis.values.sum() >= config.totalPlaySecondsThreshold * 1_000L
            val didPreview = config.previewEnabled && previews.size >= config.previewWorksThreshold
            // Either enough playback or enough previews qualifies, each with its own minimum
            // interval since the last ad.
            return (didPlay && elapsed >= config.minExposureIntervalSeconds * 1_000L) || (didPreview && elapsed >= config.previewMinExposureIntervalSeconds * 1_000L)
        }
        val discovery = config.discovery
        val elapsed = previous?.let { time - it } ?: Long.MAX_VALUE
        // A limit of 0 means unlimited; the first discovery ad needs firstWorksThreshold seen
        // works, later ones need the rolled gap.
        return (discovery.dailyLimit == 0 || todayCount < discovery.dailyLimit) &&
            (discovery.rollingTenMinuteLimit == 0 || windowCount < discovery.rollingTenMinuteLimit) &&
            (previous == null || elapsed >= discovery.minExposureIntervalSeconds * 1_000L) &&
            (!requireDiscoveryQualification || seen.size >= if (previous == null) discovery.firstWorksThreshold else gap)
    }

    /**
     * Only one token may be pending, and a token already shown can't be reserved again.
     */
    fun reserve(token: String, placement: FeedAdPlacement): Boolean {
        if (shownTokens.contains(token) || pending != null || !eligible(placement)) return false
        pending = token
        pendingPlacement = placement
        changed()
        return true
    }

    fun available(placement: FeedAdPlacement) = pending == null && eligible(placement)

    fun shown(token: String) {
        // Ignored unless the token is the pending one and not yet recorded.
        if (pending != token || !shownTokens.add(token)) return
        pending = null
        pendingPlacement = null
        failedAt = null
        failedPlacement = null
        val time = now()
        // Keeps the last 48 hours (172,800,000 ms) plus now, capped at 20,000 entries.
        impressions = (impressions.filter { it >= time - 172_800_000L } + time).takeLast(20_000).toMutableList()
        store.putString(shownKey, impressions.joinToString(","))
        seen.clear()
        previews.clear()
        playedMillis.clear()
        gap = rollGap()
        changed()
    }

    /**
     * A non-pending token is ignored; with failed set, the pending placement's backoff starts now.
     */
    fun release(token: String, failed: Boolean = false) {
        if (pending == token) {
            pending = null
            if (failed) {
                failedAt = now()
                failedPlacement = pendingPlacement
            }
            pendingPlacement = null
            changed()
        }
    }

    /**
     * Counts an impression shown elsewhere; unlike shown, it leaves the pending token, failure
     * backoff and gap untouched.
     */
    fun externalShown() {
        val time = now()
        impressions = (impressions.filter { it >= time - 172_800_000L } + time).takeLast(20_000).toMutableList()
        store.putString(shownKey, impressions.joinToString(","))
        seen.clear()
        previews.clear()
        playedMillis.clear()
        changed()
    }

    private fun changed() { revision.value += 1 }
    private companion object {
        const val shownKey = "feed_ads_shown_v1"
        const val frequencyKey = "recommend_ad_config_v1"
    }
}

@Composable
internal fun RecommendationPreviewVisibility(id: String?, active: Boolean) {
    // Re-runs when id or active changes, and previewVisible ignores repeat ids.
    LaunchedEffect(id, active) {
        if (active && id != null) FeedAds.policy.previewVisible(id)
    }
}

@Composable
internal fun FeedAdForegroundTime(active: Boolean) {
    // The loop lasts until active changes or the composable leaves, which cancels the effect.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        while (true) {
            delay(1_000)
            FeedAds.policy.foregroundTick(1_000)
        }
    }
}

@Composable
internal fun FeedAdWorkVisibility(ids: List<String>, active: Boolean) {
    val rules = FeedAds.policy.config.discovery
    ids.distinct().forEach { id ->
        key(id) {
            // A work counts as seen only after staying visible for qualifiedWorkSeconds; leaving
            // or a rule change cancels the wait.
            LaunchedEffect(id, active, rules.enabled, rules.qualifiedWorkSeconds) {
                if (!active || !rules.enabled) return@LaunchedEffect
                delay(rules.qualifiedWorkSeconds * 1_000L)
                FeedAds.policy.workVisible(id)
            }
        }
    }
}

// Maps a pager page to its work index; the ad page itself has none.
internal fun feedWorkIndex(page: Int, adIndex: Int?): Int? = when {
    // With adIndex 3, page 2 maps to 2, page 3 to null and page 5 to 4.
    adIndex == null || page < adIndex -> page
    page == adIndex -> null
    else -> page - 1
}
