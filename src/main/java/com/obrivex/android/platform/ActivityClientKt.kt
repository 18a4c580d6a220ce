package com.obrivex.android.platform

import kotlin.random.Random

// Returns null when the store fails or does not keep the newly written id.
fun persistentActivityVisitor(
    store: KeyValueStore,
    randomId: () -> String = { activityRandomId() },
): String? = runCatching {
    val existing = store.getString("activity_visitor_v1")
    // Only a 32-character lowercase hex id is reused; anything else is replaced.
    if (existing != null && Regex("[a-f0-9]{32}").matches(existing)) return@runCatching existing

    val candidate = randomId()
    store.putString("activity_visitor_v1", candidate)
    // Reads the value back, so a store that silently drops the write yields null.
    candidate.takeIf { store.getString("activity_visitor_v1") == it }
}.getOrNull()

fun activityRandomId(): String = buildString(32) {
    repeat(32) {
        append("0123456789abcdef"[Random.nextInt(16)])
    }
}
