package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.UserSocialProfile

// Content tabs item of the author profile list, labelled with the work and post counts.
internal fun `HomeStoreAuthorProfileTabs`(content: PublicAuthorContentState, workCount: Long?, profile: UserSocialProfile?): @Composable LazyItemScope.() -> Unit = {
    `PublicAuthorContentTabs`(content, workCount, profile?.postCount)
}
