package com.obrivex.android.platform

// A journey names a work only by a non-blank id.
internal fun String?.journeyWorkId(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

@JvmName("journeyWorkIdOf")
internal fun journeyWorkId(workId: String?): String? = workId.journeyWorkId()
