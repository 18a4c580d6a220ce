/*
 * Fetches one page of a profile's community posts from the runtime API, requesting twenty per
 * page.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.ProfilePage
import com.obrivex.android.runtime.AppRuntime
import kotlin.jvm.internal.Ref

/**
 * This function only reads cursor.element and never advances the cursor itself.
 */
private suspend fun profilePage(
    rt: AppRuntime,
    profileId: String,
    cursor: Ref.ObjectRef<String?>,
): ProfilePage<CommunityPostSummary> = rt.api.profilePosts(profileId, cursor.element, 20)
