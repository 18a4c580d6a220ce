/*
 * Captures the banner-click inputs so the click can be passed as a no-argument callback, and each
 * invocation forwards them unchanged to appearancePageBannerClick.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class AppearanceBannerAction(
    private val enabled: Boolean,
    private val viewModel: AppViewModel,
    private val banner: OfficialProfileBanner?,
    private val bannerPickerExpanded: MutableState<Boolean>,
    private val mediaStage: State<String?>,
) : () -> Unit {
    override fun invoke() {
        appearancePageBannerClick(enabled, viewModel, banner, bannerPickerExpanded, mediaStage)
    }
}
