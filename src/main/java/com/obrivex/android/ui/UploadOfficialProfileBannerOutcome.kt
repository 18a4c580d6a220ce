/*
 * Asks the API to select the given official banner by its id and returns the update result.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ProfileMediaUpdateResult
import com.obrivex.android.runtime.AppRuntime

internal suspend fun uploadOfficialProfileBannerOutcome(
    rt: AppRuntime,
    banner: OfficialProfileBanner,
): ProfileMediaUpdateResult =
    rt.api.selectOfficialProfileBanner(banner.id)
