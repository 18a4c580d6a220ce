/*
 * Two composables render the load-more control for received-like lists. The LazyItemScope overload
 * launches fetchPeople for one like group, passing false as the last argument, unless readBusy
 * reports busy. The other overload reads and writes the paged list through getter and setter
 * lambdas. It fetches the next page in scope and either appends it or requests a refresh. A
 * request generation number makes older requests stale, so their results, errors and loading
 * resets are dropped.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.ReceivedLike
import com.obrivex.android.platform.ReceivedLikeCounts
import com.obrivex.android.platform.ReceivedLikePeoplePage
import com.obrivex.android.platform.ReceivedLikePerson
import com.obrivex.android.platform.ReceivedLikesPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows a button that fetches the next page while nothing is loading.
 */
@Composable
internal fun LazyItemScope.LoadMoreItem(
  scope: CoroutineScope,
  load: suspend (groupId: String, cursor: String?) -> ReceivedLikePeoplePage,
  group: ReceivedLike,
  onChanged: () -> Unit,
  busyState: MutableState<Boolean>,
  errorState: MutableState<String?>,
  cursorState: MutableState<String?>,
  totalState: MutableState<Long>,
  peopleState: MutableState<List<ReceivedLikePerson>>,
  moreState: MutableState<Boolean>,
  content: @Composable RowScope.() -> Unit,
) {
  TextButton(
    onClick = {
      if (!readBusy(busyState)) {
        scope.launch { fetchPeople(load, group, onChanged, busyState, errorState, cursorState, totalState, peopleState, moreState, false) }
      }
    },
    shape = AppCorners.control,
    content = content,
  )
}

/**
 * The getters are called inside the click handler and the coroutine, so they see current values;
 * only counts is a plain parameter, fixed at the last composition.
 */
@Composable
internal fun LoadMoreItem(
    loading: () -> Boolean,
    cursor: () -> String,
    scope: CoroutineScope,
    load: suspend (String, String) -> ReceivedLikesPage,
    counts: ReceivedLikeCounts?,
    category: () -> String,
    rows: () -> List<ReceivedLike>,
    hasMore: () -> Boolean,
    requestGeneration: () -> Int,
    refresh: () -> Int,
    setLoading: (Boolean) -> Unit,
    setRows: (List<ReceivedLike>) -> Unit,
    setCursor: (String?) -> Unit,
    setHasMore: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setRequestGeneration: (Int) -> Unit,
    setRefresh: (Int) -> Unit,
    setCounts: (ReceivedLikeCounts) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (hasMore()) {
            TextButton(
                onClick = {
                    if (loading().not()) {
                        // Loading is set before launching, so a second tap that arrives before the
                        // coroutine starts already sees it and is ignored.
                        setLoading(true)
                        // These values are captured before the suspend call; the generation is
                        // compared afterwards to detect that a newer request superseded this one.
                        val currentGeneration = requestGeneration()
                        val selectedCategory = category()
                        val currentCursor = cursor()
                        scope.launch {
                            try {
                                val page = load(selectedCategory, currentCursor)
                                if (currentGeneration == requestGeneration()) {
                                    if (counts == null || page.counts == counts) {
                                        setCounts(page.counts)
                                        // distinctBy keeps the first occurrence, so rows already
                                        // shown win: ids [a, b] plus a page of [b, c] give [a, b,
                                        // c].
                                        setRows((rows() + page.items).distinctBy { it.id })
                                        setCursor(page.nextCursor)
                                        setHasMore(page.hasMore)
                                    } else {
                                        // Counts changed since the list was loaded: start over from the first page.
                                        setCounts(page.counts)
                                        // Bumping the generation marks every request started under
                                        // the old number as stale; for example, one that captured
                                        // 3 is ignored once the generation reads 4.
                                        setRequestGeneration(requestGeneration() + 1)
                                        setRefresh(refresh() + 1)
                                    }
                                }
                            } catch (error: CancellationException) {
                                // The exception is rethrown so that cancelling scope ends the
                                // coroutine instead of being reported as a load error.
                                throw error
                            } catch (error: Exception) {
                                if (currentGeneration == requestGeneration()) {
                                    setError("更多记录暂时无法加载，请重试。")
                                }
                            } finally {
                                // Only the request that is still current clears loading; a stale
                                // one leaves the flag to the newer request.
                                if (currentGeneration == requestGeneration()) setLoading(false)
                            }
                        }
                    }
                },
                shape = AppCorners.control,
            ) { loadMoreLabel() }
        } else {
            // When hasMore is false, this button only raises the refresh counter; it does not load
            // a page itself.
            TextButton(
                onClick = {
                    setRefresh(refresh() + 1)
                },
                shape = AppCorners.control,
            ) { retryLabel() }
        }
    }
}
