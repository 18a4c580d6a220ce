/*
 * Runs paged search requests on the given scope and publishes their progress as a StateFlow.
 * refresh starts over from page 0, while more appends the next page, and either one cancels any
 * running request first. A generation counter, shared by request and close, lets only the latest
 * request write its result or error, so late or cancelled work cannot overwrite newer state.
 */
package com.obrivex.android.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class SearchContentController<T>(
    private val scope: CoroutineScope,
    private val identity: (T) -> String,
    private val failureText: String,
    private val requestTimeoutMillis: Long = 15_000,
    private val load: suspend (Int) -> SearchContentPage<T>,
) {
    private val mutable = MutableStateFlow(SearchContentState<T>())
    private var job: Job? = null
    // Bumped on every request and on close; stale requests compare against it and drop their result.
    private var generation = 0L

    val state: StateFlow<SearchContentState<T>> = mutable.asStateFlow()

    /**
     * Old items stay visible with loading set until the first page arrives, but a failed refresh
     * leaves an empty list with the error.
     */
    fun refresh() = request(reset = true)

    fun more() {
        val value = mutable.value
        // Ignored while a request runs or after the last page reported no more.
        if (value.hasMore && !value.loading) request(reset = false)
    }

    fun close() {
        generation += 1
        job?.cancel()
        job = null
        mutable.value = mutable.value.copy(loading = false)
    }

    private fun request(reset: Boolean) {
        job?.cancel()
        val requestGeneration = generation + 1
        generation = requestGeneration
        // Failures restore this snapshot, and appended pages build on its items and nextPage.
        val source = if (reset) SearchContentState<T>() else mutable.value
        mutable.value = mutable.value.copy(loading = true, error = null)
        job = scope.launch {
            try {
                val page = withTimeoutOrNull(requestTimeoutMillis) {
                    // A timeout yields null, which error turns into an exception handled below
                    // like any other failure.
                    load(if (reset) 0 else source.nextPage)
                } ?: error("Search request timed out")
                ensureActive()
                if (requestGeneration != generation) return@launch
                // Example: items [a, b] with nextPage 2 and a page [b, c] with nextPage 3 give [a,
                // b, c], because distinctBy keeps the first item per identity.
                mutable.value = SearchContentState(
                    items = (if (reset) emptyList() else source.items).plus(page.items).distinctBy(identity),
                    loaded = true,
                    hasMore = page.hasMore,
                    nextPage = page.nextPage,
                )
            } catch (error: CancellationException) {
                // The generation matches here only when the scope itself is cancelled, since
                // request and close bump the counter before cancelling.
                if (requestGeneration == generation) {
                    mutable.value = source.copy(loading = false, error = failureText)
                }
                throw error
            } catch (_: Exception) {
                if (requestGeneration == generation) {
                    mutable.value = source.copy(loading = false, error = failureText)
                }
            }
        }
    }
}
