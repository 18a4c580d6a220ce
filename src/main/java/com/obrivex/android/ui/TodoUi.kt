package com.obrivex.android.ui

// 单条待办项。
data class TodoUi(val id: Int, val content: String, val status: String)
