/*
 * Ranks comments by likes, then by creation time, and wraps page fetches supplied by the caller.
 * The JSON ranking reads either camelCase or snake_case keys. sortedWorkCommentPage clamps its
 * request, then checks that the response echoes it and that every item has a normalised
 * publication status.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import kotlin.random.Random

/**
 * When likes tie, items are ordered by createdAt compared as strings, in descending order.
 */
fun <T> Iterable<T>.rankedComments(
    likes: (T) -> Long,
    createdAt: (T) -> String
): List<T> = sortedWith(
    compareByDescending(likes).thenByDescending(createdAt)
)

/**
 * JvmName stops this function from clashing with the extension below, which compiles to the same
 * JVM signature.
 */
@JvmName("rankedCommentJsonOf") fun rankedCommentJson(items: List<JsonValue>): List<JsonValue> = items.rankedCommentJson()

fun List<JsonValue>.rankedCommentJson(): List<JsonValue> = rankedComments(
    {
        item ->
        item.get("likeCount")?.intValue
            ?: item.get("like_count")?.intValue
            ?: 0L
    },
    { item ->
        item.get("createdAt")?.stringValue
            ?: item.get("created_at")?.stringValue
            ?: ""
    }
)

// The first page mixes latest and hot comments, deduplicated by id and shuffled.
suspend fun mixedBulletPage(
    page: Int,
    random: Random = Random.Default,
    fetch: suspend (WorkCommentOrder) -> BulletCommentPage
): BulletCommentPage {
    val latest = fetch(WorkCommentOrder.LATEST)
    // Pages after the first skip the hot fetch. Page 1 or lower merges both lists, and distinctBy
    // keeps the latest copy of any id that appears in both.
    if (page > 1) return latest
    val hot = fetch(WorkCommentOrder.HOT)
    val merged = (latest.records + hot.records).distinctBy { it.id }.shuffled(random)
    return latest.copy(records = merged)
}

suspend fun sortedWorkCommentPage(
    page: Int,
    size: Int,
    order: WorkCommentOrder,
    fetch: suspend (page: Int, size: Int, order: String) -> JsonValue
): JsonValue {
    // For example, page -2 and size 500 become 0 and 100, and the response must echo exactly those
    // values.
    val requestedPage = page.coerceAtLeast(0)
    val requestedSize = size.coerceIn(1, 100)
    val response = fetch(requestedPage, requestedSize, order.wire)
    // A failed check throws IllegalStateException with the message shown to the user.
    check(response["sort"]?.stringValue == order.wire) {
        "评论分页服务尚未更新，请稍后重试"
    }
    val total = response.workMetricCount("total")
    check(response.workMetricCount("publicTotal") <= total) { "评论数量异常，请重新加载" }
    check(response["page"]?.intValue == requestedPage.toLong()) { "评论分页异常，请重新加载" }
    check(response["size"]?.intValue == requestedSize.toLong()) { "评论分页异常，请重新加载" }
    val items = response["items"]?.arrayValue ?: error("评论列表缺失，请重新加载")
    check(items.size <= requestedSize && items.size <= total) { "评论分页异常，请重新加载" }
    items.forEach { item ->
        check(item.commentPublicationStatus() != "UNKNOWN") {
            "评论公开状态缺失，请重新加载"
        }
    }
    return response
}

@JvmName("commentPublicationStatusOf") fun commentPublicationStatus(value: JsonValue): String = value.commentPublicationStatus()

fun JsonValue.commentPublicationStatus(): String {
    // Case is folded, so "visible" becomes PUBLISHED and "hidden" is returned as HIDDEN.
    val status = get("status")?.stringValue?.uppercase()
        ?: return "UNKNOWN"
    return when (status) {
        "" -> "UNKNOWN"
        "PUBLISHED", "VISIBLE" -> "PUBLISHED"
        else -> status
    }
}
