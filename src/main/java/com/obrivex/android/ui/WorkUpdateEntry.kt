/*
 * One entry built from a post or a version; key and date use the post when present.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppVersionRecord
import com.obrivex.android.platform.CommunityPostSummary

data class WorkUpdateEntry(
    val version: AppVersionRecord? = null,
    val post: CommunityPostSummary? = null,
) {
    /**
     * Throws if both fields are null; the prefixes keep post keys apart from version keys.
     */
    val key: String
        get() = post?.let { "post:${it.id}" } ?: "version:${version!!.versionName}"
    val date: String
        get() = post?.createdAt ?: version!!.publishedAt
}
