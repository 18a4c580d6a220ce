/*
 * Runs the model's readWorkActions with a block that calls myLikes on the runtime API.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

internal suspend fun readWorkActionsWithLikes(model: AppViewModel, rt: AppRuntime) =
    model.readWorkActions { rt.api.myLikes() }
