package com.obrivex.android.platform

/** Thread-safe holder for the token. */
class CredentialHolder(initial: String? = null) {
    /**
     * Volatile makes each set visible to other threads, but get-then-set is not atomic.
     */
    @Volatile private var token: String? = initial

    fun get(): String? = token

    fun set(value: String?) {
        token = value
    }
}
