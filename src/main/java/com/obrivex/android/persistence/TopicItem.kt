package com.obrivex.android.persistence

/** 话题索引条目；持久化为 topics.json。 */
data class TopicItem(val id: String, var title: String, var pinned: Boolean = false, var lastActive: Long = 0)
