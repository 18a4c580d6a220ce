package com.obrivex.android.ui

import com.obrivex.android.platform.WorkCommunity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Loads one cover URL. It returns the item id with the URL, or with an empty string on failure.
 */
private class WorkCommunityCoverLoader(
    private val vm: AppViewModel,
    private val work: WorkCommunity,
) : suspend CoroutineScope.() -> Pair<String, String> {
    override suspend fun CoroutineScope.invoke(): Pair<String, String> {
        val cover = try {
            vm.communityRequest(false) { api ->
                api.fetchListingBySlug(work.id).let { detail ->
                    detail.coverUrl.ifBlank {
                        // When the listing has no cover, use the first preview image that differs
                        // from the icon.
                        previewImageUrls(detail).firstOrNull { image -> image != detail.iconUrl }.orEmpty()
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled load isn't turned into an empty cover.
            throw e
        } catch (e: Exception) {
            ""
        }
        return work.id to cover
    }
}
