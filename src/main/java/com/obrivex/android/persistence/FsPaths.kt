package com.obrivex.android.persistence

import okio.Path
import okio.Path.Companion.toPath

/**
 * 以 [root] 为沙盒边界的 workspace 路径工具。
 */
class FsPaths(root: Path) {

    val root: Path = root.normalized()

    // ─── 路径解析 / 归一化（owns 沙盒边界） ───

    /**
     * 将 workspace 相对路径或（在 workspace 范围内的）绝对路径解析为绝对的 [Path]。
     *
     * 拒绝越过 [root] 的访问（路径归一后不以 [root] 的字符串表示为前缀即视为越界）。
     *
     * @throws FsEscapeException 入参越过 root
     */
    fun resolve(path: String): Path {
        // A leading slash is read as absolute but still checked; e.g. root /w with "../x"
        // normalizes to /x and is rejected.
        val normalized = (if (path.startsWith("/")) path.toPath() else root.resolve(path)).normalized()
        // 沙盒边界：等于 root 或以 "root/" 为前缀（防 /foo vs /foobar 这类伪匹配）
        if (normalized != root &&
            !normalized.toString().startsWith("$root${Path.DIRECTORY_SEPARATOR}")
        ) {
            throw FsEscapeException(path)
        }
        return normalized
    }

    /**
     * 将绝对 [Path] 转回 root 相对路径（形如 "docs/a.md"）。
     * 不在 root 下的文件返回绝对路径字符串。
     */
    fun displayPath(file: Path): String {
        // Because of the trailing separator, root itself and /wx never match and come back
        // unchanged.
        val prefix = "$root${Path.DIRECTORY_SEPARATOR}"
        val raw = file.toString()
        return if (raw.startsWith(prefix)) raw.substring(prefix.length) else raw
    }

    class FsEscapeException(path: String) : Exception("路径越界（禁止访问 workspace 之外）: $path")
}
