/*
 * Stores one JSON draft file per account, named by the hex-encoded account id, and writes it whole
 * through AtomicFile.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue
import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.FS
import com.obrivex.android.persistence.appDataDir
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

internal class CreatorAiDraftStore(
  accountId: String,
  directory: Path = appDataDir().toPath().resolve("creator-ai-drafts"),
) {
  // Hex-encoded account id, used as a file-name-safe key.
  private val accountKey = accountId.encodeToByteArray()
    .joinToString("") { value -> (value.toInt() and 0xff).toString(16).padStart(2, '0') }
    .ifBlank { "guest" }
  /**
   * Each byte becomes two lowercase hex digits, so "ab" maps to 6162.json, while an empty id maps
   * to guest.json.
   */
  private val path = directory.resolve("$accountKey.json")

  /**
   * A missing file, a read error and unparseable content all give null.
   */
  fun load(): JsonValue? = runCatching {
    if (FS.exists(path)) JsonValue.parse(FS.source(path).buffer().use { it.readUtf8() }) else null
  }.getOrNull()

  fun save(value: JsonValue) {
    AtomicFile.writeString(value.serialized(), path)
  }
}
