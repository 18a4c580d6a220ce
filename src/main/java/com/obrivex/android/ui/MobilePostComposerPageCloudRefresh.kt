/*
 * Reloads the cloud post list when the composer shows a page that lists those posts, handing the
 * loading, error, generation, result and job state to loadCloud.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.CommunityPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MobilePostComposerPageCloudRefresh(
    private val page: MutableState<ComposerPage>,
    private val cloudTab: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val cloudLoading: MutableState<Boolean>,
    private val cloudError: MutableState<String>,
    private val cloudGeneration: MutableIntState,
    private val api: ComposerRequests,
    private val cloud: MutableState<List<CommunityPost>>,
    private val cloudLoaded: MutableState<Boolean>,
    private val cloudJob: MutableState<Job?>,
) {
    operator fun invoke() {
        // Because && binds tighter than ||, this runs on the POSTS page always, and on the DRAFTS
        // page only when the cloud tab is chosen.
        if (page.value == ComposerPage.POSTS || page.value == ComposerPage.DRAFTS && cloudTab.value) {
            loadCloud(scope, cloudLoading, cloudError, cloudGeneration, api, cloud, cloudLoaded, cloudJob)
        }
    }
}
