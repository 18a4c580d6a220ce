/*
 * Derives the distinct, non-blank authors of the given comments and refreshes each author's
 * certification in its own child coroutine while the app is in the foreground. Backgrounding flags
 * the next foreground pass as user-initiated. Authors whose refresh fails are collected, and the
 * returned state reads confirmed and known status back from the shared certifications, with a
 * retry callback that restarts the effect.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.appForegroundState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Tracks which distinct comment authors are verified, refreshing their certifications
 * while the app is in the foreground and rechecking them after it returns there.
 */
@Composable
fun rememberVerifiedCommentCreators(comments: List<BulletComment>): CommentCreatorState {
    val viewModel = LocalCommentViewModel.current
    val api = viewModel?.runtime?.api
    val certifications = remember(api) { api?.let { SharedCommentCertifications.forApi(it) } }
    val users = remember(comments) {
        comments.asSequence()
            .map(BulletComment::userId)
            .filter(String::isNotBlank)
            .distinct()
            .toList()
    }
    val foreground by appForegroundState().collectAsState()
    // Set when the effect runs in the background and consumed on the next foreground run, so only
    // the first refresh after returning is user-initiated.
    val validateNextForeground = remember(api) { mutableStateOf(false) }
    val failedUsers = remember(certifications, users) { mutableStateOf(emptySet<String>()) }
    val retryCount = remember(certifications) { mutableStateOf(0) }

    LaunchedEffect(certifications, users, foreground, retryCount.value) {
        if (!foreground) {
            // Force a refresh once the app comes back to the foreground.
            validateNextForeground.value = true
            return@LaunchedEffect
        }
        // Each author is refreshed on its own; foreground/list/retry changes restart the attempt.
        certifications ?: return@LaunchedEffect
        failedUsers.value = emptySet()
        val userInitiated = validateNextForeground.value
        validateNextForeground.value = false
        // Under supervisorScope a failing author refresh does not cancel the other authors'
        // refreshes.
        supervisorScope {
            users.forEach { userId ->
                launch {
                    try {
                        certifications.refresh(userId, userInitiated)
                    } catch (error: TimeoutCancellationException) {
                        failedUsers.value = failedUsers.value + userId
                    } catch (error: CancellationException) {
                        // Other cancellations, such as the effect restarting, are rethrown so
                        // every child stops.
                        throw error
                    } catch (error: Exception) {
                        failedUsers.value = failedUsers.value + userId
                    }
                }
            }
        }
    }

    val verified = users.filter { certifications?.confirmed(it) == true }.toSet()
    // With no authors, all() gives ready true and any() below gives hasError false.
    val ready = users.all { certifications?.known(it) == true }
    // Failures count only while an author is still unknown; a missing certifications object flags
    // every author.
    val hasError = users.any {
        certifications == null || (!certifications.known(it) && it in failedUsers.value)
    }
    // Bumping retryCount changes an effect key, which reruns the refresh for all authors.
    val retry = remember(retryCount) { { retryCount.value += 1 } }
    return CommentCreatorState(verified, ready, hasError, retry)
}
