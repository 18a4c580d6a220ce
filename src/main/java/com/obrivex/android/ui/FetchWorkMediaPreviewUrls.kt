/*
 * Looks up preview URLs for the given asset references through the platform API.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformApi

internal suspend fun PlatformApi.fetchWorkMediaPreviewUrls(assetReferences: List<String>): Map<String, String> {
    return this.workMediaPreviewUrls(assetReferences);
}
