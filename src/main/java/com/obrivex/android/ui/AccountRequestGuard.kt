package com.obrivex.android.ui

import com.obrivex.android.platform.AuthStore
import kotlinx.coroutines.CancellationException

/**
 * Ties an account request to the account and the moment it began. A request stays current until a
 * newer one begins on the same guard, the guard is invalidated or finishes it, or the signed-in
 * account changes (AuthStore.accountVersion). Reads of a request that is no longer current yield
 * null, so their results are never published.
 */
class AccountRequestGuard {
    private var generation = 0L

    inner class Request internal constructor(
        val accountId: String,
        /** The access token the account held when the request began. */
        val token: String?,
        internal val accountVersion: Long,
        private val authStore: AuthStore,
        private val serial: Long,
    ) {
        fun isCurrent(): Boolean = serial == generation && authStore.accountVersion == accountVersion

        fun matches(store: AuthStore): Boolean = store === authStore && isCurrent()

        fun isCurrent(store: AuthStore): Boolean = matches(store)

        /** Runs [block] while current: its outcome as a Result, or null once the request is stale. */
        suspend fun <T> read(block: suspend () -> T): Result<T>? {
            if (!isCurrent()) return null
            val result = try {
                Result.success(block())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            return result.takeIf { isCurrent() }
        }
    }

    /** A new current request, or null when [requireLogin] and no account is signed in. */
    fun begin(authStore: AuthStore, requireLogin: Boolean = true): Request? {
        val auth = authStore.currentAuth()
        if (requireLogin && (auth == null || !authStore.isLoggedIn())) return null
        return Request(auth?.userId.orEmpty(), authStore.credential(), authStore.accountVersion, authStore, ++generation)
    }

    fun finish(request: Request) {
        if (request.isCurrent()) generation++
    }

    fun invalidate() {
        generation++
    }
}

/** Whether this store still holds the account that [request] began for. */
internal fun AuthStore.ownsAuthScope(request: AccountRequestGuard.Request): Boolean =
    accountVersion == request.accountVersion
