/*
 * Looks up one work community's cover URL and returns it paired with the work id. If the listing
 * has no cover, it uses the first preview image that differs from the icon; if nothing is found or
 * the request fails, the cover is empty.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.WorkCommunity
import java.util.concurrent.CancellationException

internal class WorkCommunityCoverLoader(
    private val vm: AppViewModel,
    private val work: WorkCommunity,
) {
    suspend operator fun invoke(): Pair<String, String> {
        val cover = try {
            vm.communityRequest(false) { api ->
                api.fetchListingBySlug(work.id).let { detail ->
                    detail.coverUrl.ifBlank {
                        detail.previewImageUrls().firstOrNull { image -> image != detail.iconUrl }.orEmpty()
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates instead of being turned
            // into an empty cover.
            throw e
        } catch (e: Exception) {
            ""
        }
        return work.id to cover
    }
}
