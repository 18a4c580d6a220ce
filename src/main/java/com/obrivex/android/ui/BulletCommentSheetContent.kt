/*
 * Stores every argument of one BulletCommentSheet call together with its Compose change and
 * default bitmasks, and acts as a (Composer, Int) function that repeats that call. Data flows one
 * way: the constructor captures the values, and each invoke passes them back unchanged with the
 * supplied Composer. The Int given to invoke is not read; all flag values come from the captured
 * fields.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.obrivex.android.platform.WorkCommentOrder

/**
 * The three changed masks and defaults are fixed at construction, so each repeated call starts
 * from the same flags rather than from the Int given to invoke.
 */
class BulletCommentSheetContent(
    val title: String,
    val comments: List<Any>,
    val loading: Boolean,
    val inputText: String,
    val workId: Long,
    val enabled: Boolean,
    val onSend: () -> Unit,
    val showPanel: Boolean,
    val hint: String,
    val onClear: () -> Unit,
    val itemContent: (Any?, Any?, Any?, Any?, Any?) -> Any?,
    val headerContent: ((Any?, Any?) -> Any?)?,
    val onSelect: (Any?) -> Any?,
    val onRefresh: () -> Unit,
    val onLoadMore: () -> Unit,
    val canSend: Boolean,
    val fullscreen: Boolean,
    val onDismiss: () -> Unit,
    val placeholder: String,
    val order: WorkCommentOrder,
    val bodyContent: (Any?, Any?, Any?) -> Any?,
    val footerContent: ((Any?, Any?, Any?) -> Any?)?,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    // Runs BulletCommentSheet again with the captured arguments when its scope recomposes.
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Bit 0 of changed is always set before the mask goes through updateChangedFlags, so a
        // stored 6 becomes 7. The changed1 and changed2 masks go through updateChangedFlags
        // without that bit, and defaults passes straight through.
        BulletCommentSheet(
            title = title,
            comments = comments,
            loading = loading,
            inputText = inputText,
            workId = workId,
            enabled = enabled,
            onSend = onSend,
            showPanel = showPanel,
            hint = hint,
            onClear = onClear,
            itemContent = itemContent,
            headerContent = headerContent,
            onSelect = onSelect,
            onRefresh = onRefresh,
            onLoadMore = onLoadMore,
            canSend = canSend,
            fullscreen = fullscreen,
            onDismiss = onDismiss,
            placeholder = placeholder,
            order = order,
            bodyContent = bodyContent,
            footerContent = footerContent,
            composer,
            updateChangedFlags(changed or 1),
            updateChangedFlags(changed1),
            updateChangedFlags(changed2),
            defaults,
        )
    }
}
