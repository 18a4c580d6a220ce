package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlatformApi(private val gateway: GatewayClient) : ComplianceApi {

    suspend fun workHonors(): List<WorkHonor> {
        // no-cache makes HTTP caches revalidate with the server, so stale honor data is not
        // served.
        val data: JsonValue = requireSuccess(
            gateway.get("/api/public/work-honors", mapOf("Cache-Control" to "no-cache")),
            "获奖标识暂未同步",
        ).data
        // Parse off the main thread.
        return withContext(Dispatchers.Default) { data.toWorkHonors() }
    }

    suspend fun workBadges(): WorkBadgeBoard {
        val data: JsonValue = requireSuccess(
            gateway.get(
                "/api/public/work-badges?includeSelections=true",
                mapOf("Cache-Control" to "no-cache"),
            ),
            "标识配置暂未同步",
        ).data
        return withContext(Dispatchers.Default) { data.toWorkBadgeBoard() }
    }

    suspend fun officialPicks(): List<OfficialPickSlot> {
        // Unlike the calls above, the whole response goes to toOfficialPicks without
        // requireSuccess, so that parser decides what an unsuccessful reply yields. slotCount=12
        // sets how many slots are requested.
        val response = gateway.get("/api/public/official-picks?slotCount=12", mapOf("Cache-Control" to "no-cache"))
        return withContext(Dispatchers.Default) { response.toOfficialPicks() }
    }

    /**
     * Returns only the page's items, dropping whatever else listStorePage reports. Defaults ask
     * for online listings in descending order.
     */
    suspend fun listStore(
        page: Int,
        size: Int = 10,
        sort: String = "hot",
        targetDevice: String? = null,
        techStack: String? = "h5,obrivex",
        q: String? = null,
        categoryId: String? = null,
        categoryCode: String? = null,
        authorId: String? = null,
        order: String? = "desc",
        seed: Long? = null,
        onlineOnly: Boolean = true,
    ): List<AppListing> = listStorePage(
        page = page,
        size = size,
        sort = sort,
        targetDevice = targetDevice,
        techStack = techStack,
        q = q,
        categoryId = categoryId,
        categoryCode = categoryCode,
        authorId = authorId,
        order = order,
        seed = seed,
        onlineOnly = onlineOnly,
    ).items

}
