/*
 * Copies bundled skills from the app's assets into the workspace skills directory, skipping any
 * skill whose SKILL.md already exists there. copyAsset walks each asset tree recursively, and
 * every failure is swallowed, so extraction never throws.
 */
package com.obrivex.android.runtime

import android.content.res.AssetManager
import com.obrivex.android.persistence.AndroidDataDir
import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.WorkspaceLayout
import okio.Path

/** 将 assets/skills 下尚未存在（缺少 SKILL.md）的内置 skill 复制到工作区 skills 目录 */
internal fun extractBundledSkills(layout: WorkspaceLayout) {
    // If reading the asset manager throws, extraction is skipped entirely.
    val am = try {
        AndroidDataDir.appContext.assets
    } catch (_: Throwable) {
        return
    }
    try {
        val assetSkills = am.list("skills") ?: emptyArray()
        for (name in assetSkills) {
            val skillsDir = layout.skillsDir
            val skillDest = skillsDir.resolve(name)
            val markerFile = skillDest.resolve("SKILL.md")
            // SKILL.md marks a skill as present, so a skill folder without it is copied again.
            if (AtomicFile.exists(markerFile)) continue
            copyAsset(am, "skills/$name", skillDest)
        }
    } catch (_: Throwable) {
        // 读取或复制失败时忽略
    }
}

private fun copyAsset(am: AssetManager, path: String, dest: Path) {
    val children = try { am.list(path) } catch (_: Throwable) { null }
    // A path whose listing fails or is empty is treated as a file.
    if (children.isNullOrEmpty()) {
        // 是文件：读取全部字节后写入目标，读取失败则跳过
        val bytes = try { am.open(path).use { it.readBytes() } } catch (_: Throwable) { return }
        AtomicFile.writeBytes(bytes, dest)
    } else {
        // The directory is created before its children are written. Each child then recurses with
        // matching paths, e.g. skills/a/b.md goes to skillsDir/a/b.md.
        AtomicFile.mkdirs(dest)
        for (child in children) {
            copyAsset(am, "$path/$child", dest.resolve(child))
        }
    }
}
