package com.obrivex.android.update

/**
 * What AndroidUpdateManager.close() does to its HTTP client: cancel the calls in flight, then
 * evict the pooled connections.
 */
class AndroidUpdateNetworkCleanup(
    private val cancelCalls: () -> Unit,
    private val evictConnections: () -> Unit,
) {
    fun close() {
        cancelCalls()
        evictConnections()
    }
}
