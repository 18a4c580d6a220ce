package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Error state for the public works list. Its action retries by reloading works through model.
 */
internal class ProfileWorksErrorContent(
    private val model: AppViewModel,
    private val worksErrorDelegate: State<String?>,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changedBits: Int) {
        if (changedBits and 0x3 == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1313385560,
                    changedBits,
                    -1,
                    "com.obrivex.android.ui.ProfileScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:480)",
                )
            }
            val icon = Icons.Default.ErrorOutline
            // A null error falls back to a fixed generic body, so the message is never blank.
            val body = worksErrorDelegate.value ?: "请稍后重试。"
            composer.startReplaceGroup(-1669389043)
            // changedInstance compares by identity, so the retry reference is rebuilt only for a
            // different model instance.
            val invalid = composer.changedInstance(model)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                // This is a bound reference, so retry always calls loadProfileWorks on the model
                // captured here.
                remembered = model::loadProfileWorks
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onAction = remembered as () -> Unit
            composer.endReplaceGroup()
            ProfilePartProfileEmptyState(
                icon,
                "公开作品加载失败",
                body,
                "重新加载",
                onAction,
                false,
                composer,
                3120,
                32,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
