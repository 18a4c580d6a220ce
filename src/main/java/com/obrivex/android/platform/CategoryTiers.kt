/*
 * Turns a server JSON payload into a CategoryTierSnapshot, throwing on the first broken rule. It
 * first checks the snapshot version and its timestamps. It then walks each channel's tiers and
 * categories, sharing id and code sets across both channels. Each channel must list HOT, NORMAL
 * and COLD with sizes split as evenly as possible, and the tier labels are replaced with fixed
 * ones. Staleness is true when either the server flag is set or nextRefreshAt is not after
 * serverTime.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

/**
 * A missing or non-string field becomes an empty string, so the blank checks later reject it.
 */
private fun textValue(value: JsonValue, key: String): String = value.get(key)?.stringValue.orEmpty()

private fun millisValue(value: JsonValue, key: String): Long {
    // Unlike textValue, a missing timestamp throws instead of defaulting.
    return value.get(key)?.intValue ?: error("分类更新时间缺失")
}

/** 解析并校验分类分档快照。 */
fun parseCategoryTiers(data: JsonValue): CategoryTierSnapshot {
    val snapshot = data.get("snapshot") ?: error("分类分档缺失")
    require(snapshot["version"]?.intValue == 1L)
    val generatedAt = millisValue(snapshot, "generatedAt")
    val nextRefreshAt = millisValue(snapshot, "nextRefreshAt")
    val serverTime = millisValue(data, "serverTime")
    // Example: generatedAt 1000, nextRefreshAt 2000 and serverTime 1500 pass, but a serverTime of
    // 900 fails.
    require(generatedAt > 0 && nextRefreshAt > generatedAt && serverTime >= generatedAt)
    require(textValue(snapshot, "revision").isNotBlank())

    // These sets are shared by both channels, so an id or code reused in GAME and APP is rejected.
    val ids = mutableSetOf<String>()
    val codes = mutableSetOf<String>()
    val byChannel = linkedMapOf<String, List<CategoryTier>>()
    val channelValues = snapshot["channels"]?.arrayValue ?: error("分类频道缺失")
    for (item in channelValues) {
        val channel = textValue(item, "channel")
        require(channel in listOf("GAME", "APP") && channel !in byChannel)
        val tierValues = item["tiers"]?.arrayValue ?: error("分类档位缺失")
        val tiers = tierValues.map { tier ->
            val categoryValues = tier["categories"]?.arrayValue ?: error("分类列表缺失")
            val categories = categoryValues.map { category ->
                val id = textValue(category, "id")
                val code = textValue(category, "code")
                val name = textValue(category, "name")
                require(id.isNotBlank() && code.isNotBlank() && name.isNotBlank())
                require(code !in listOf("game", "app"))
                require(textValue(category, "channel") == channel)
                // Set.add returns false for a value already present, so a duplicate fails this
                // require.
                require(ids.add(id) && codes.add(code))
                Category(
                    id = id,
                    code = code,
                    name = name,
                    parentCode = textValue(category, "parentCode"),
                    channel = channel,
                )
            }
            CategoryTier(
                key = textValue(tier, "key"),
                label = textValue(tier, "label"),
                categories = categories,
            )
        }
        val keys = tiers.map { it.key }
        require(keys == listOf("HOT", "NORMAL", "COLD"))
        val total = tiers.sumOf { it.categories.size }
        // Earlier tiers take the remainder. A total of 7 gives 3, 2, 2, and a total of 2 gives 1,
        // 1, 0.
        val expected = (0..2).map { total / 3 + if (it < total % 3) 1 else 0 }
        require(tiers.map { it.categories.size } == expected)
        byChannel[channel] = tiers.mapIndexed { index, tier ->
            tier.copy(label = listOf("热门", "正常", "冷门")[index])
        }
    }
    require(byChannel.keys == setOf("GAME", "APP"))

    val serverStale = data["stale"]?.boolValue ?: error("分类刷新状态缺失")
    return CategoryTierSnapshot(
        revision = textValue(snapshot, "revision"),
        generatedAt = generatedAt,
        nextRefreshAt = nextRefreshAt,
        serverTime = serverTime,
        stale = serverStale || nextRefreshAt <= serverTime,
        channels = byChannel,
    )
}
