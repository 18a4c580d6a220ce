package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
fun portalResource(
    vm: AppViewModel,
    path: String?,
    revision: Int,
    live: Boolean = false,
): PortalResource {
    val active = LocalCreatorPageActive.current
    val scope = LocalCreatorAccountId.current
    val barrier = vm.runtime?.api?.stateSync
    val settled = if (live && barrier != null) barrier.settled.collectAsState().value else 0L
    // State is keyed by path and account, so switching accounts starts empty.
    val state = remember(path, scope) { mutableStateOf(PortalResource(loading = path != null)) }
    val scoped = remember(path, scope) { mutableStateOf(revision) }
    val retried = remember(path, scope) { mutableIntStateOf(0) }
    val lastRetried = remember(path, scope) { mutableIntStateOf(0) }

    LaunchedEffect(path, scope, revision, active, settled, live, retried.intValue) {
        if (path != null && active) {
            val previous = state.value
            // 首次加载、版本变化或手动重试时显示加载中，否则保留旧数据静默刷新。
            state.value = previous.copy(
                loading = previous.data == null || scoped.value != revision || lastRetried.intValue != retried.intValue,
                error = null,
            )
            scoped.value = revision
            lastRetried.intValue = retried.intValue
            refreshResource(
                intervalMillis = null,
                barrier = barrier,
                timeoutMillis = if (live) 15_000L else 12_000L,
                read = { vm.readCreatorPortal(path) },
                publish = { state.value = PortalResource(it, false) },
                failed = { failed -> state.value = state.value.copy(loading = false, error = failed.message ?: "加载失败，请重试") },
            )
        }
    }
    // Each call bumps retried, a key of the effect, so it reloads with the loading state shown.
    // This is null when there is no path.
    return state.value.copy(reload = path?.let { remember(retried) { { retried.intValue++ } } })
}

