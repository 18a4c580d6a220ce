/*
 * Checks whether a picked community file can be posted and builds its attachment label. Files
 * whose MIME type is neither image nor video are treated as attachments, which must have a
 * whitelisted extension and a size from 1 byte up to 50 MiB. Any other file goes to
 * validateCommunityMedia instead.
 */
package com.obrivex.android.platform

import java.util.Locale
import kotlin.math.round

const val POST_ATTACHMENT_MAX_BYTES: Long = 50L * 1024L * 1024L

val postAttachmentExtensions = setOf(
  "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf",
  "odt", "ods", "odp", "rtf", "txt", "md", "markdown",
  "csv", "tsv", "json", "xml", "yaml", "yml", "log",
  "zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz",
)

fun validatePostAttachment(name: String, size: Long): String? {
  // A name without a dot gives an empty extension, which is not in the set, so "README" is
  // rejected.
  val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
  // The format is checked before the size, so an empty file with an unlisted extension gets the
  // format message.
  return when {
    extension !in postAttachmentExtensions -> "不支持此附件格式，请选择常见文档、表格、演示文稿、文本或压缩包"
    size <= 0L -> "不能上传空文件"
    size > POST_ATTACHMENT_MAX_BYTES -> "单个附件不能超过 50 MB"
    else -> null
  }
}

fun CommunityMediaFile.isAttachment(): Boolean =
  !mime.startsWith("image/") && !mime.startsWith("video/")

@JvmName("validationErrorOf") fun validationError(file: CommunityMediaFile): String? = file.validationError()

fun CommunityMediaFile.validationError(): String? =
  if (isAttachment()) validatePostAttachment(name, size) else validateCommunityMedia(mime, size)

fun CommunityMediaFile.attachmentLabel(): String =
  "附件：$name（${postAttachmentSizeLabel(size)}）· 下载"

private fun postAttachmentSizeLabel(size: Long): String = when {
  size >= MIB -> {
    // Example: 1,572,864 bytes gives 15 tenths, so "1.5 MB". Below 1 MiB, KB are rounded up, so 1
    // byte, and even 0, shows "1 KB".
    val tenths = round(size.toDouble() * 10 / MIB).toLong()
    "${tenths / 10}.${tenths % 10} MB"
  }
  else -> "${((size + 1023) / 1024).coerceAtLeast(1L)} KB"
}

private const val MIB = 1024L * 1024L
