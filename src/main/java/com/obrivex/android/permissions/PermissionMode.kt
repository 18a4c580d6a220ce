package com.obrivex.android.permissions

/** Permission modes. */
enum class PermissionMode { auto, askBeforeEdit, plan }
