package com.obrivex.android.persistence

/**
 * Android 平台实现：返回应用私有目录（`filesDir` 绝对路径）。
 *
 * 调用前需先设置 [AndroidDataDir.appContext]，否则抛出 UninitializedPropertyAccessException。
 */
fun appDataDir(): String = AndroidDataDir.appContext.filesDir.absolutePath
