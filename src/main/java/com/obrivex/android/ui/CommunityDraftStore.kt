/*
 * Keeps mobile post drafts as one JSON file per draft in a per-account folder under app data, and
 * reads them back. save encodes a draft and writes it through AtomicFile. persist does the same
 * only for drafts with content, and otherwise deletes the file. list decodes every .json file,
 * skips any that fail to parse or validate, and sorts the rest newest first. delete relies on list
 * to keep attachment files that another draft still uses. encode and decode must agree, since
 * decode accepts only version 1.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.JsonValue.Companion.arr
import com.obrivex.android.core.JsonValue.Companion.bool
import com.obrivex.android.core.JsonValue.Companion.int
import com.obrivex.android.core.JsonValue.Companion.obj
import com.obrivex.android.core.JsonValue.Companion.str
import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.FS
import com.obrivex.android.persistence.appDataDir
import com.obrivex.android.platform.CommunityMediaFile
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.nowEpochMillis
import kotlin.random.Random
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

internal class CommunityDraftStore(accountId: String) {
  /**
   * Any character of the account id that is not a letter, digit or '-' becomes '_', so "a.b@c"
   * maps to the folder "a_b_c".
   */
  private val root = appDataDir().toPath().resolve("community-drafts").resolve(accountId.map { if (it.isLetterOrDigit() || it == '-') it else '_' }.joinToString(""))
  // Only digits and '-' of the id are kept in the file name.
  private fun path(id: String): Path = root.resolve("${id.filter { it.isDigit() || it == '-' }}.json")
  /**
   * The file name comes from localId through path, so an id of "d-17a" is stored as "-17.json".
   */
  fun save(draft: MobilePostDraft) = AtomicFile.writeString(encode(draft).serialized(), path(draft.localId))
  fun persist(draft: MobilePostDraft) = if (draft.hasContent) save(draft) else FS.delete(path(draft.localId), false)
  /**
   * A missing folder gives an empty list. Files that cannot be read, parsed or accepted by decode
   * are dropped by mapNotNull instead of failing the whole listing.
   */
  fun list(): List<MobilePostDraft> = if (!FS.exists(root)) emptyList() else FS.list(root).filter { it.name.endsWith(".json") }
    .mapNotNull { runCatching { decode(JsonValue.parse(FS.source(it).buffer().use { source -> source.readUtf8() })) }.getOrNull() }
    .sortedByDescending { it.updatedAt }
  fun delete(draft: MobilePostDraft) {
    FS.delete(path(draft.localId), false)
    // The draft file is removed before list() runs, so this draft's own attachments are not
    // counted as still referenced.
    val stillReferenced = list().flatMap { it.attachments }.map { it.file.path }.toSet()
    // Attachments are matched by path string, and only paths no other saved draft uses are
    // deleted.
    draft.attachments.filter { it.file.path !in stillReferenced }.forEach { deleteCommunityMediaFile(it.file.path) }
  }
  /**
   * A missing revision is written as JSON null, and width and height are widened to Long for
   * int().
   */
  private fun encode(d: MobilePostDraft): JsonValue = obj(mapOf("version" to int(1), "localId" to str(d.localId),
    "remoteId" to str(d.remoteId), "title" to str(d.title), "text" to str(d.text), "tags" to str(d.tags),
    "appId" to str(d.appId), "workName" to str(d.workName), "postType" to str(d.postType.name),
    "exchangeSection" to str(d.exchangeSection),
    "originalHtml" to str(d.originalHtml), "locked" to bool(d.lockedDestination), "updatedAt" to int(d.updatedAt),
    "formalType" to str(d.formalType), "revision" to (d.expectedContentRevision?.let { int(it) } ?: JsonValue.Null),
    "excerpt" to str(d.excerpt), "coverUrl" to str(d.coverUrl),
    "submissionKey" to str(d.submissionKey),
    "pendingSubmission" to str(d.pendingSubmission),
    "pendingTagInput" to str(d.pendingTagInput),
    "attachments" to arr(d.attachments.map { obj(mapOf(
      "id" to str(it.id), "path" to str(it.file.path), "name" to str(it.file.name), "mime" to str(it.file.mime),
      "size" to int(it.file.size), "width" to int(it.file.width.toLong()), "height" to int(it.file.height.toLong()), "url" to str(it.url), "assetId" to str(it.assetId),
      "caption" to str(it.caption), "inline" to bool(it.inline)
    )) })))
  /**
   * A missing key, or one with no stringValue, reads as an empty string.
   */
  private fun JsonValue.field(key: String): String = get(key)?.stringValue.orEmpty()
  private fun decode(v: JsonValue): MobilePostDraft {
    // A failed require throws, and list's runCatching swallows it. So a file without version 1, or
    // with text over 50,000 or HTML over 200,000 characters, is left out of the list.
    require(v["version"]?.intValue == 1L && v.field("text").length <= 50_000 && v.field("originalHtml").length <= 200_000)
    // A blank submissionKey is replaced by a fresh "post-<millis>-<100000..999998>" key on every
    // decode, so it stays stable only once saved. A missing updatedAt becomes 0, which sorts last.
    return MobilePostDraft(
      localId = v.field("localId"),
      remoteId = v.field("remoteId"),
      title = v.field("title"),
      text = v.field("text"),
      tags = v.field("tags"),
      appId = v.field("appId"),
      workName = v.field("workName"),
      postType = CommunityPostType.fromWire(v.field("postType")),
      exchangeSection = v.field("exchangeSection").ifBlank { "PLAYER" },
      originalHtml = v.field("originalHtml"),
      lockedDestination = v["locked"]?.boolValue == true,
      updatedAt = v["updatedAt"]?.intValue ?: 0L,
      formalType = v.field("formalType"),
      expectedContentRevision = v["revision"]?.intValue,
      excerpt = v.field("excerpt"),
      coverUrl = v.field("coverUrl"),
      pendingTagInput = v.field("pendingTagInput"),
      submissionKey = v.field("submissionKey").ifBlank { "post-${nowEpochMillis()}-${Random.nextInt(100000, 999999)}" },
      pendingSubmission = v.field("pendingSubmission"),
      attachments = v["attachments"]?.arrayValue.orEmpty().map { a -> PostAttachment(a.field("id"), CommunityMediaFile(a.field("path"), a.field("name"), a.field("mime"), a["size"]?.intValue ?: 0L, (a["width"]?.intValue ?: 0L).toInt(), (a["height"]?.intValue ?: 0L).toInt()), a.field("url"), a.field("assetId"), a.field("caption"), a["inline"]?.boolValue == true) },
    )
  }
}
