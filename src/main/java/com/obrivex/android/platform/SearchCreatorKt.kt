/*
 * Converts a search response's JSON into a page of creators. It picks the single CREATOR group and
 * maps each of its items to a SearchCreator. The group's hasMore flag is passed into the
 * ProfilePage, together with a null third argument.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal fun parseSearchCreators(data: JsonValue, absoluteUrl: (String) -> String): ProfilePage<SearchCreator> {
    val groups = data.get("groups")?.arrayValue ?: error("")
    // Zero CREATOR groups and several CREATOR groups both fail here, because singleOrNull returns
    // null in either case.
    val group = groups.filter { it.get("type")?.stringValue == "CREATOR" }.singleOrNull() ?: error("创作者数据缺失")
    val items = group.get("items")?.arrayValue ?: error("")
    val hasMore = group.get("hasMore")?.boolValue ?: error("")
    // A single incomplete item fails the whole page, and distinctBy keeps only the first item for
    // each repeated id.
    return ProfilePage(
        items.map { item ->
            val id = item.get("id")?.stringValue.orEmpty()
            val name = item.get("title")?.stringValue.orEmpty()
            if (id.isBlank() || name.isBlank() || item.get("type")?.stringValue != "CREATOR") error("创作者信息不完整")
            SearchCreator(id, name, item.get("imageUrl")?.stringValue.orEmpty().let { if (it.isBlank()) "" else absoluteUrl(it) }, item.get("summary")?.stringValue.orEmpty())
        }.distinctBy { it.id },
        hasMore,
        null,
    )
}
