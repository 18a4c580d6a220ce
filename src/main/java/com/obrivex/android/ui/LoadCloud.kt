/*
 * Loads the author's cloud posts into Compose state and lets only the newest request write to it.
 * The plain overload cancels any running job, raises the shared generation counter, sets loading
 * on, clears the error and launches the suspending overload with the new number. That overload
 * writes the records, the error and the loading flag only while its number still matches the
 * counter.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.obrivex.android.platform.CommunityPost

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

suspend fun loadCloud(
    api: ComposerRequests,
    generation: Int,
    cloudGeneration: MutableIntState,
    cloud: MutableState<List<CommunityPost>>,
    cloudLoaded: MutableState<Boolean>,
    cloudError: MutableState<String>,
    cloudLoading: MutableState<Boolean>,
) {
    try {
        val records = api.mine()
        // Results are applied only while no newer load has started.
        if (generation == cloudGeneration.intValue) {
            cloud.value = records; cloudLoaded.value = true
        }
    } catch (exception: CancellationException) {
        // Rethrowing lets a cancelled job end without writing an error.
        throw exception
    } catch (exception: Exception) {
        if (generation == cloudGeneration.intValue) cloudError.value = exception.message ?: "加载失败，请重试"
    } finally {
        // A stale job leaves the flag alone, because the newer load still owns it.
        if (generation == cloudGeneration.intValue) cloudLoading.value = false
    }
}

/** Starts a load of the author's cloud posts in [scope], in place of any load still running. */
fun loadCloud(
    scope: CoroutineScope,
    cloudLoading: MutableState<Boolean>,
    cloudError: MutableState<String>,
    cloudGeneration: MutableIntState,
    api: ComposerRequests,
    cloud: MutableState<List<CommunityPost>>,
    cloudLoaded: MutableState<Boolean>,
    cloudJob: MutableState<Job?>,
) {
    cloudJob.value?.cancel()
    // Example: the counter goes from 3 to 4, so the job launched here holds 4 and an older job
    // holding 3 stops writing state.
    val generation = ++cloudGeneration.intValue
    cloudLoading.value = true
    cloudError.value = ""
    cloudJob.value = scope.launch { loadCloud(api, generation, cloudGeneration, cloud, cloudLoaded, cloudError, cloudLoading) }
}
