/*
 * Category record in which the parent and channel fields default to empty and workCount to null.
 */
package com.obrivex.android.platform

data class Category(
    val id: String, val code: String, val name: String,
    val parentId: String = "", val parentCode: String = "",
    val channel: String = "",
    val workCount: Long? = null,
)
