/*
 * Bundles everything the creator studio page needs into one object whose invoke renders it. The
 * key over profile id and login flag resets all state below it. CreatorWebHandoffHost gets only
 * the visible flag and wraps the page. CreatorStudioHostPage receives every constructor value,
 * reordered into its own positional order.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import com.obrivex.android.platform.CreatorWork
import com.obrivex.android.platform.UserProfile

internal class CreatorStudioHostContent(
    private val profile: UserProfile?,
    private val loggedIn: Boolean,
    private val visible: Boolean,
    private val initialSection: CreatorStudioSection,
    private val sectionRequest: Int,
    private val onRootChanged: (CreatorStudioSection?) -> Unit,
    private val onMainPageVisibleChange: (Boolean) -> Unit,
    private val onExitVerification: () -> Unit,
    private val onClose: () -> Unit,
    private val backEnabled: Boolean,
    private val bottomInset: Float,
    private val onOpenSettings: () -> Unit,
    private val onRequestLogin: () -> Unit,
    private val vm: AppViewModel,
    private val onViewWork: (CreatorWork, CreatorStudioSection) -> Unit,
) {
    // Keyed on the account so the studio content restarts when the signed-in user changes.
    @Composable
    operator fun invoke() = key(profile?.id, loggedIn) {
        CreatorWebHandoffHost(visible) {
            // Arguments are positional and several share a type (the Boolean flags, the
            // no-argument lambdas), so swapping two of them would still compile but would change
            // behaviour.
            CreatorStudioHostPage(
                initialSection, sectionRequest, visible, onRootChanged, onMainPageVisibleChange, onExitVerification,
                onClose, backEnabled, loggedIn, bottomInset, onOpenSettings, profile, onRequestLogin, vm,
                onViewWork,
            )
        }
    }
}
