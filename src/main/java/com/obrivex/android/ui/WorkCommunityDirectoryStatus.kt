/*
 * Renders the status cell of the work community grid: a spinner while loading, an error with a
 * retry button, or a message when there are no results. Retry calls loadWorkCommunityDirectory
 * with the same shared states this class holds, so the loading flag, error, request job,
 * generation counter, page and results are all updated through that one function.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds shared Compose states and exposes itself as a grid item content lambda. Because it reads
 * them during composition, any change to loading, error or values recomposes the cell.
 */
internal class WorkCommunityDirectoryStatus(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val values: WorkCommunityDirectoryState,
    private val scope: CoroutineScope,
    private val request: MutableState<Job?>,
    private val generation: MutableState<Int>,
    private val page: WorkCommunityDirectoryState,
    private val query: WorkCommunityDirectoryState,
    private val following: WorkCommunityDirectoryState,
    private val session: State<Long>,
    private val vm: AppViewModel,
    private val state: WorkCommunityDirectoryState,
    private val fallbackToSearchWhenUnfollowed: Boolean,
    private val more: WorkCommunityDirectoryState,
) : @Composable (LazyStaggeredGridItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyStaggeredGridItemScope) {
        // Loading is checked first, so the spinner wins even if an error is still set.
        if (loading.value) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (error.value.isNotBlank()) {
            Text(error.value, color = MaterialTheme.colorScheme.error)
            // Append is true only when results already exist. For example, a failure after one
            // page was listed passes true, and a failure on an empty list passes false.
            TextButton(
                onClick = {
                    loadWorkCommunityDirectory(
                        scope,
                        loading,
                        request,
                        generation,
                        error,
                        pageState = page,
                        queryState = query,
                        followingState = following,
                        session = session,
                        vm = vm,
                        keyState = state,
                        fallbackToSearchWhenUnfollowed = fallbackToSearchWhenUnfollowed,
                        valuesState = values,
                        moreState = more,
                        append = values.values.isNotEmpty(),
                    )
                },
                shape = AppCorners.control,
            ) { Text("重试") }
        } else if (values.values.isEmpty()) {
            // Reached only when not loading, with no error and no results; following.following
            // chooses between the no-follows message and the not-found message.
            Text(if (following.following) "还没有关注作品社区" else "没有找到作品社区", Modifier.padding(24.dp))
        }
    }
}
