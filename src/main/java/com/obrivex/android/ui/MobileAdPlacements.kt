/*
 * Keeps process-wide ad placement state: a lazily built pacer over the UI store,
 * Compose-observable fullscreen and exit-opportunity values, and play time that playTick
 * accumulates and confirmedExit or resetPlay clear.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obrivex.android.platform.uiKeyValueStore

/**
 * 手机广告位编排：全屏广告展示状态、冷启动插屏的单次声明，以及退出插屏机会的结算。
 */
object MobileAdPlacements {
    val pacing by lazy { MobileAdPlacementPacing(uiKeyValueStore()) }

    /** 冷启动插屏是否已被本进程声明。 */
    var coldStartClaimed = false

    /** 全屏广告是否正在展示。 */
    var fullscreenOpen by mutableStateOf(false)

    /** 退出广告机会：累计播放满插屏配置的 minPlaySeconds 后，下一次 [confirmedExit] 才让它 +1。 */
    var exitOpportunity by mutableStateOf(0L)
        private set

    /** 累计已播放时长（毫秒），上限 2 小时。 */
    private var played = 0L

    /** 每拍累加的时长限制在 0..1000 毫秒内。 */
    fun playTick(millis: Long) {
        played = (played + millis.coerceIn(0, 1_000)).coerceAtMost(2 * 60 * 60 * 1000L)
    }

    /** 真正退出后调用：先按当前门禁结算一次机会，再归零。 */
    fun confirmedExit() {
        val config = FeedAds.policy.config.formats.interstitial
        // Compared before the reset; for example, minPlaySeconds 30 needs at least 30,000 ms
        // played, so 29 full ticks earn nothing.
        val earned = played >= config.minPlaySeconds * 1000L
        played = 0L
        if (earned) exitOpportunity += 1
    }

    /** 开始新一轮播放：清零累计。 */
    fun resetPlay() {
        played = 0L
    }
}
