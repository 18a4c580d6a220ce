/*
 * Stores every argument of the composer sheet and, when invoked with a Composer and an int, calls
 * RenderComposerSheet with all stored values followed by those two, then returns its result. The
 * stored int flags pass through unchanged.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import com.obrivex.android.platform.WorkCommunity

// Captures the composer sheet's arguments and renders the sheet again with the given composer.
class ComposerSheetLambda(
    val draft: MobilePostDraft,
    val community: WorkCommunity,
    val items: List<*>,
    val enabled: Boolean,
    val onClose: () -> Unit,
    val onDraftChange: Function1<*, *>,
    val onSubmit: () -> Unit,
    val busy: Boolean,
    val message: String,
    val onCommunityChange: Function1<*, *>,
    val onRetry: () -> Unit,
    val onDone: () -> Unit,
    val changedFlags: Int,
    val changedFlags1: Int,
    val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Each call renders from the values fixed at construction, so a changed draft or flag needs a
     * new instance.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return RenderComposerSheet(draft, community, items, enabled, onClose, onDraftChange, onSubmit, busy, message, onCommunityChange, onRetry, onDone, changedFlags, changedFlags1, defaultFlags, composer, changed)
    }
}
