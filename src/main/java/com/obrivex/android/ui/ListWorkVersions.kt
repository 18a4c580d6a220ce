package com.obrivex.android.ui

import com.obrivex.android.platform.AppVersionRecord
import com.obrivex.android.platform.PlatformApi

// 列出作品的全部版本记录。
suspend fun listWorkVersions(api: PlatformApi, workId: String): List<AppVersionRecord> =
    api.listingVersions(workId)
