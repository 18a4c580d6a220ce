package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.platform.UserActivity

/**
 * Renders one user-activity row. The three list delegates are read inside invoke, so each
 * composition picks up their current values.
 */
internal class ProfileActivityItemContent(
    private val onOpenActivity: (UserActivity) -> Unit,
    private val worksDelegate: State<List<AppListing>>,
    private val likesDelegate: State<List<MyActionItem>>,
    private val favoritesDelegate: State<List<MyActionItem>>,
) : (UserActivity, Composer, Int) -> Unit {
    override fun invoke(item: UserActivity, composer: Composer, changedBitsIn: Int) {
        var changedBits = changedBitsIn
        // If the caller has not classified the item yet (both low bits clear), compare it with the
        // last composition: 4 means changed, 2 means unchanged.
        if (changedBits and 0x6 == 0) {
            changedBits = changedBits or if (composer.changed(item)) 4 else 2
        }
        if ((changedBits and 0x13) == 0x12 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1201533710,
                    changedBits,
                    -1,
                    "com.obrivex.android.ui.ProfileScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:650)",
                )
            }
            // Only "APP" or "WORK" kinds, in any letter case, get an icon. The works list is
            // searched first, then likes plus favorites. No match gives an empty string.
            val workId = if (item.kind.uppercase() in setOf("APP", "WORK")) {
                worksDelegate.value.firstOrNull { listing -> listing.id == item.targetId }?.iconUrl
                    ?: (likesDelegate.value + favoritesDelegate.value).firstOrNull { action ->
                        action.listingId == item.targetId
                    }?.iconUrl
                    ?: ""
            } else {
                ""
            }
            // The callback is rebuilt when the handler changed or the item bits say changed.
            // Otherwise the old lambda would open a stale item.
            composer.startReplaceGroup(-1299858576)
            // Recreate the click callback when the handler or the item changed.
            val invalid = composer.changed(onOpenActivity) or ((changedBits and 0xe) == 4)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = { onOpenActivity(item) }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val openActivity = remembered as () -> Unit
            composer.endReplaceGroup()
            ProfilePartProfileActivityRow(item, workId, openActivity, composer, changedBits and 0xe, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
