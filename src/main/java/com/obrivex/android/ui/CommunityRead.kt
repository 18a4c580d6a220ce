package com.obrivex.android.ui

/** Runs one community read ([block], usually a vm.communityRequest) and returns its result. */
internal suspend fun <T> communityRead(block: suspend () -> T): T = block()
