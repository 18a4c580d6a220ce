/*
 * Holds an immutable snapshot of one launch: the request, its generation and phase, plus a url
 * when running or error text when failed.
 */
package com.obrivex.android.ui

class WorkPlayerState(
    val request: WorkPlayRequest,
    val generation: Long,
    val phase: WorkPlayerPhase,
    val url: String? = null,
    val error: String = "",
    val orientation: String = runtimeOrientationFromUrlOrFallback(url, request.orientation),
) {
    override fun toString() = "WorkPlayerState(${request.listingId}, $phase, $generation)"
}
