/*
 * Decides what a studio section shows based on login state. Signed-out users see a guest overview
 * for the root section and for any section outside the guest set. Everyone else gets the real page
 * body, wrapped in a saveable state provider keyed by the section name so its saved local state
 * survives leaving the section and coming back.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.obrivex.android.platform.CreatorWork
import com.obrivex.android.platform.UserProfile

/** Chooses overview/guest gating and saves each portal page's local state separately. */
@Composable
internal fun CreatorStudioScreenContent(
    loggedIn: Boolean,
    section: CreatorStudioSection,
    onRequestLogin: () -> Unit,
    select: (CreatorStudioSection) -> Unit,
    pages: SaveableStateHolder,
    model: AppViewModel,
    profile: UserProfile?,
    back: () -> Unit,
    onOpenSettings: () -> Unit,
    shownManagedWorkId: String?,
    managedWorkIdState: MutableState<String?>,
    onViewWork: (CreatorWork, CreatorStudioSection) -> Unit,
    revisionState: MutableIntState
) {
    // Lists the sections viewable while logged out. For example, a guest on Tutorial gets the real
    // page, while a guest on Cloud gets the guest overview.
    val guestPages = setOf(
        CreatorStudioSection.Publish,
        CreatorStudioSection.Environment,
        CreatorStudioSection.Tutorial,
        CreatorStudioSection.Billing,
        CreatorStudioSection.Services
    )
    when {
        !loggedIn && section == CreatorStudioSection.Overview -> CreatorGuestOverview(onRequestLogin, select)
        // key(section) gives each blocked section its own composition identity, so state
        // remembered inside the guest overview does not carry over from one blocked section to the
        // next.
        !loggedIn && section !in guestPages -> key(section) { CreatorGuestOverview(onRequestLogin, select, section) }
        else -> pages.SaveableStateProvider(section.name) {
            CreatorStudioPageBody(
                section,
                model,
                profile,
                select,
                back,
                onOpenSettings,
                shownManagedWorkId,
                managedWorkIdState,
                onViewWork,
                revisionState
            )
        }
    }
}
