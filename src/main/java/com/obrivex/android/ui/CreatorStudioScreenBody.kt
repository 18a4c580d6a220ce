/*
 * Drives the creator studio screen. It tracks which studio section is shown, which root section
 * back leads to, and whether a work page or a child's own header back action sits on top. A single
 * back lambda unwinds those layers in a fixed order before it closes the screen. The host hears
 * about root changes and about whether the bare root page is showing. Each return to the studio
 * bumps a counter, and after a delay, while visible and in the foreground, the Messages tab is
 * selected once per bump.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.platform.CreatorWork
import com.obrivex.android.platform.UserProfile
import kotlinx.coroutines.delay

internal class CreatorStudioScreenBody(
    private val initialSection: CreatorStudioSection,
    private val sectionRequest: Int,
    private val visible: Boolean,
    private val onRootChanged: (CreatorStudioSection) -> Unit,
    private val onMainPageVisibleChange: (Boolean) -> Unit,
    private val onExitVerification: () -> Unit,
    private val onClose: () -> Unit,
    private val backEnabled: Boolean,
    private val loggedIn: Boolean,
    private val bottomInset: Dp,
    private val onOpenSettings: () -> Unit,
    private val profile: UserProfile?,
    private val onRequestLogin: () -> Unit,
    private val vm: AppViewModel,
    private val onViewWork: (CreatorWork, CreatorStudioSection) -> Unit,
) {
    @Composable
    fun Content() {
        // Keyed on initialSection and sectionRequest, so a new request drops the saved section and
        // starts again from initialSection, even when it asks for the same section again with only
        // sectionRequest bumped.
        var section by rememberSaveable(initialSection, sectionRequest) { mutableStateOf(initialSection) }
        // Counts returns to the studio, and handledReturn is the count already acted on; both are
        // plain remember, so they restart at 0 when the state is recreated.
        val returnRevision = remember { mutableIntStateOf(0) }
        val handledReturn = remember { mutableIntStateOf(0) }
        val foreground by appForegroundState().collectAsState()
        val holder = rememberSaveableStateHolder()
        val studioRoots = creatorStudioRoots
        // Saved without keys, so later initial sections do not reset it; an initialSection outside
        // the roots, such as SectionMetricDetail, falls back to Overview.
        var root by rememberSaveable {
            mutableStateOf(if (initialSection in studioRoots) initialSection else CreatorStudioSection.Overview)
        }
        var work by rememberSaveable { mutableStateOf<String?>(null) }
        // Not saved; a child sets it through onHeaderBackChanged, or opening a work from
        // Verification sets it, and while it is non-null the main page counts as not visible.
        var nestedBack by remember { mutableStateOf<(() -> Unit)?>(null) }

        // Whenever a request arrives while visible, a non-Verification section is replaced by the
        // root, so a request for a non-root section lands on the root instead.
        LaunchedEffect(initialSection, sectionRequest, visible) {
            // Verification is entered where it was asked for; it is no root to turn back to.
            if (visible && section != CreatorStudioSection.Verification) section = root
        }
        LaunchedEffect(root, visible) {
            if (visible) onRootChanged(root)
        }
        val showingWork = section == CreatorStudioSection.Works && work != null
        // The main page is visible only when the root itself is shown with no work page and no
        // nested back action.
        LaunchedEffect(section, root, showingWork, nestedBack) {
            onMainPageVisibleChange(section == root && !showingWork && nestedBack == null)
        }

        // Clears any nested page and remembers the section as the current root when it is one.
        val openStudioSection = { next: CreatorStudioSection ->
            nestedBack = null
            work = null
            section = next
            if (next in studioRoots) root = next
        }
        // Layers are unwound innermost first, and the screen only closes from the bare root.
        val back: () -> Unit = {
            when {
                // For a work opened from Verification, this runs openStudioSection(Verification),
                // which clears the work and nestedBack and shows Verification again, leaving root
                // unchanged because Verification is not a root.
                nestedBack != null -> nestedBack?.invoke()
                showingWork -> work = null
                section == CreatorStudioSection.Verification -> onExitVerification()
                section == root -> onClose()
                else -> section = root
            }
        }

        PlatformBackHandler(enabled = backEnabled, onBack = back)

        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.White,
        ) {
            AppPageTransition(
                targetState = section,
                modifier = Modifier.fillMaxSize(),
                // Forward between roots follows their order; otherwise forward unless returning to the root.
                isForward = { initial, target ->
                    if (initial in studioRoots && target in studioRoots) {
                        // Moving to a root that comes later in studioRoots animates forward, and
                        // moving to an earlier one animates backward.
                        studioRoots.indexOf(target) > studioRoots.indexOf(initial)
                    } else {
                        // Leaving the root for a nested section animates forward, and coming back
                        // to the root animates backward.
                        target != root
                    }
                },
            ) { activeSection ->
                holder.SaveableStateProvider(activeSection) {
                    // Restarts on each return bump, section change or foreground change, so
                    // leaving the foreground or switching section within the 540 ms cancels the
                    // pending tab switch, which waits again on the next restart. Nothing happens
                    // until a return not yet handled has been recorded; a return counts as handled
                    // once its tab switch is made.
                    LaunchedEffect(activeSection, returnRevision.value, foreground) {
                        // Only a return newer than the last handled one triggers the switch, so a
                        // recomposition or a foreground change cannot repeat a switch already
                        // made.
                        if (visible && returnRevision.value > handledReturn.value && foreground) {
                            delay(540)
                            // Another instance of this effect (the page leaving in a transition)
                            // may have made the switch already.
                            if (returnRevision.value <= handledReturn.value) return@LaunchedEffect
                            // Marked handled before the switch, so a second effect that wakes
                            // later returns at the check above.
                            handledReturn.value = returnRevision.value
                            mainThread { vm.selectTabSilently(Tab.Messages) }
                        }
                    }
                    when {
                        // work is a delegated property and cannot be smart-cast, so orEmpty gives
                        // the non-null String even though the condition already checked it.
                        activeSection == CreatorStudioSection.Works && work != null -> CreatorStudioWorkPage(
                            workId = work.orEmpty(),
                            vm = vm,
                            onBack = { work = null },
                            onViewWork = onViewWork,
                        )
                        activeSection == CreatorStudioSection.SectionMetricDetail -> CreatorStudioSectionMetricDetailPage(
                            vm = vm,
                            onBack = back,
                        )
                        activeSection == CreatorStudioSection.Verification -> CreatorStudioVerificationPage(
                            profile = profile,
                            loggedIn = loggedIn,
                            vm = vm,
                            onBack = back,
                            onOpenWork = { openedWork ->
                                nestedBack = { openStudioSection(CreatorStudioSection.Verification) }
                                work = openedWork
                                section = CreatorStudioSection.Works
                            },
                            onOpenSettings = onOpenSettings,
                            onOpenMembership = onRequestLogin,
                        )
                        else -> CreatorStudioScreen(
                            vm = vm,
                            section = activeSection,
                            onBack = back,
                            onHeaderBackChanged = { nestedBack = it },
                            onOpenVerification = { section = CreatorStudioSection.Verification },
                            onOpenMetricDetail = { metric ->
                                vm.showCreatorStudioMetricDetail(metric)
                                section = CreatorStudioSection.SectionMetricDetail
                            },
                            onOpenWork = { openedWork -> work = openedWork },
                            onViewWork = onViewWork,
                            bottomInset = bottomInset,
                            onOpenCreatorStudio = { openStudioSection(CreatorStudioSection.Overview) },
                            returnToStudioNonce = returnRevision.value,
                            returnToStudioToken = "${returnRevision.value}-${profile?.id}",
                            onOpenStudioSection = openStudioSection,
                            onReturnToStudio = { returnRevision.value += 1 },
                            loggedIn = loggedIn,
                            profile = profile,
                            onRequestLogin = onRequestLogin,
                            onOpenSettings = onOpenSettings,
                        )
                    }
                }
            }
        }
    }
}
