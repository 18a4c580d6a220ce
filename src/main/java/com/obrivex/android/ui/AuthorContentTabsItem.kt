package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.UserSocialProfile

/**
 * The profile's work count is never shown below the number of loaded apps. For example, a profile
 * count of 3 with 5 apps loaded shows 5.
 */
@Composable internal fun LazyItemScope.authorContentTabsItem(
  content: PublicAuthorContentState,
  profile: UserSocialProfile?,
  apps: List<AppListing>,
  loading: Boolean,
) {
  // Without a profile, the loaded app count is only shown once loading has finished
  val workCount =
    profile?.workCount?.coerceAtLeast(apps.size.toLong())
      ?: if (loading) null else apps.size.toLong()
  PublicAuthorContentTabs(
    state = content,
    workCount = workCount,
    knownPostCount = profile?.postCount,
  )
}
