package com.obrivex.android.persistence

import android.content.Context

/**
 * Android 平台的应用私有数据目录定位。
 *
 * 使用 [appDataDir] 之前需先设置 [appContext]。
 */
object AndroidDataDir {
    /**
     * Assign this before any appDataDir() call; reading it while unset throws.
     */
    lateinit var appContext: Context
}
