/*
 * Serializes a work's editor documents and drafts into a versioned JSON backup, and validates
 * backup text before it is restored. Decoding rejects text that is too large, then rejects backups
 * from another owner or work, or with a version other than 1. It then checks the editor fields and
 * the document keys, and checks that each draft targets a document key. Media content must parse
 * as JSON and must pass the media checks.
 */
@file:JvmName("WorkDetailsBackupKt")

package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

/**
 * The limit is in bytes: 16 × 1024 × 1024 = 16,777,216.
 */
internal const val DETAILS_BACKUP_LIMIT = 16 * 1024 * 1024

internal fun encodeWorkDetailsBackup(
    owner: String,
    work: String,
    name: String,
    version: String,
    documents: List<JsonValue>,
    drafts: Map<String, String>,
): String = JsonValue.obj(
    mapOf(
        "version" to JsonValue.int(1),
        "owner" to JsonValue.str(owner),
        "work" to JsonValue.str(work),
        "editor" to JsonValue.obj(
            mapOf(
                "id" to JsonValue.str(work),
                "name" to JsonValue.str(name),
                "versionName" to JsonValue.str(version),
                "documents" to JsonValue.arr(documents),
            )
        ),
        "drafts" to JsonValue.obj(drafts.mapValues { JsonValue.str(it.value) }),
    )
).serialized()

internal fun decodeWorkDetailsBackup(text: String, owner: String, work: String): WorkDetailsBackup {
    // Size is measured in UTF-8 bytes, so each CJK character counts as three.
    check(text.encodeToByteArray().size <= DETAILS_BACKUP_LIMIT) { "备份文件不能超过 16 MB" }
    val root = JsonValue.parseBackup(text)
    // Version must be numeric and equal to 1.0, so a string "1" fails the Num check.
    check(root["version"] is JsonValue.Num && root["version"]?.doubleValue == 1.0 && root["owner"]?.stringValue == owner && root["work"]?.stringValue == work) {
        "备份不属于当前账号或作品，或版本不支持"
    }
    val editor = root["editor"] ?: error("备份资料不完整")
    check(editor["name"] is JsonValue.Str && editor["versionName"] is JsonValue.Str) { "备份资料不完整" }
    // Media documents must carry parseable JSON content
    editor["documents"]?.arrayValue?.filter { it.text("key") == "media" }?.forEach { document ->
        JsonValue.parseBackup(document.text("content"))
    }
    val documents = checkedWorkDetailsDocuments(editor, work)
    val keys = documents.map { it.text("key") }.toSet()
    // A "release:" key needs a suffix. "release:" alone is 8 characters and fails, while
    // "release:2" passes.
    check(keys.all { it in setOf("description", "tagline", "operationGuide", "guide", "media") || it.startsWith("release:") && it.length > 8 }) { "备份栏目无效" }
    // The drafts object is required, and any draft value that is not a string aborts the decode.
    val drafts = root["drafts"]?.objectValue?.mapValues { it.value.stringValue ?: error("备份内容损坏") } ?: error("备份内容不完整")
    check(drafts.keys.all { it in keys }) { "备份栏目无效" }
    drafts["media"]?.let { content ->
        JsonValue.parseBackup(content)
        checkedWorkMediaContent(content)
    }
    return WorkDetailsBackup(editor, documents, drafts)
}
