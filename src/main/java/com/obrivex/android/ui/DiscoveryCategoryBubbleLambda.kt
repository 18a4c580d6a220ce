/*
 * Holds every argument of DiscoveryCategoryBubble so that a Composer can replay the call later.
 * invoke passes the stored values through in their declared order and inserts the composer it
 * receives after onSecondAction. The three trailing Int fields are not used as sizes: they fill
 * the int arguments that follow the composer.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.obrivex.android.platform.Category

// Restarts the bubble composition with the captured arguments.
public class DiscoveryCategoryBubbleLambda(
    private val visible: Boolean,
    private val offset: Float,
    private val backdrop: NavigationBackdrop?,
    private val major: RealDiscoveryMajor?,
    private val categories: List<Category>,
    private val category: Category,
    private val expanded: Boolean,
    private val error: String?,
    private val state: DiscoveryCategoryState,
    private val onSelect: (Category) -> Unit,
    private val onDismiss: (Any?) -> Unit,
    private val onFirstAction: () -> Unit,
    private val onSecondAction: () -> Unit,
    private val archiveFullWidth: Int,
    private val bubbleWidth: Int,
    private val bubbleHeight: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        force: Int,
    ) {
        // archiveFullWidth has bit 0 forced on before it goes through updateChangedFlags.
        // bubbleWidth goes through updateChangedFlags as it is, and bubbleHeight is passed
        // unchanged.
        DiscoveryCategoryBubble(
            visible,
            offset,
            backdrop,
            major,
            categories,
            category,
            expanded,
            error,
            state,
            onSelect,
            onDismiss,
            onFirstAction,
            onSecondAction,
            composer,
            updateChangedFlags(
                flags = archiveFullWidth or 0x1,
            ),
            updateChangedFlags(
                flags = bubbleWidth,
            ),
            bubbleHeight,
        )
    }
}
