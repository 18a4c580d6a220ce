package com.obrivex.android.core

/** Chat message role. Unknown raw strings map to [User]. */
enum class Role(val raw: String) {
    System("system"),
    User("user"),
    Assistant("assistant"),
    Tool("tool");

    companion object {
        /**
         * Matching is case-sensitive, so "SYSTEM" falls back to User.
         */
        fun from(raw: String): Role = entries.firstOrNull { it.raw == raw } ?: User
    }
}
