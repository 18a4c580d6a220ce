/*
 * Click handler that stores its post as the feed action target, replacing any previous target.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.CommunityPostSummary

internal class SetFeedActionTargetFirst(
    private val post: CommunityPostSummary,
    private val feedActionTarget: MutableState<CommunityPostSummary?>,
) : () -> Unit {
    override fun invoke() {
        feedActionTarget.value = post
    }
}
