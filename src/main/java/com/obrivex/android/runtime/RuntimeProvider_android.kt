package com.obrivex.android.runtime

/** Android：通过 AndroidAppHolder.appContext 取 Context，委托 AndroidRuntime.get. */
internal suspend fun provideAppRuntime(): AppRuntime =
    AndroidRuntime.get(AndroidAppHolder.appContext ?: error("AndroidAppHolder.appContext 未初始化（WovanApp.onCreate 应设置）"))
