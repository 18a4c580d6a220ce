package com.obrivex.android.ui

import com.obrivex.android.persistence.FS
import com.obrivex.android.persistence.appDataDir
import okio.Path
import okio.Path.Companion.toPath

internal fun communityMediaDirectory(): Path =
    appDataDir().toPath() / "community-media"

internal fun deleteCommunityMediaFile(path: String) {
    val file = path.toPath().normalized()
    // Only files directly inside community-media are deleted. Nested or outside paths are ignored,
    // and delete failures are swallowed.
    if (file.parent == communityMediaDirectory().normalized()) {
        runCatching { FS.delete(file, mustExist = false) }
    }
}
