package com.obrivex.android.platform

/** 分类档位。 */
data class CategoryTier(val key: String, val label: String, val categories: List<Category>)
