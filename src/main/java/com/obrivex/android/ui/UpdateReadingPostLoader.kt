/*
 * Fetches the community post for a selection's postId; requireNotNull throws
 * IllegalArgumentException when postId is null.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.PlatformApi

internal class UpdateReadingPostLoader(
  private val selection: UpdateReading,
) {
  suspend fun load(api: PlatformApi): CommunityPost = api.communityPost(requireNotNull(selection.postId))
}
