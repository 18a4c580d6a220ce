package com.obrivex.android.platform

/** A community post tag; tags given only as text have no id. */
data class CommunityTag(val id: String = "", val name: String)
