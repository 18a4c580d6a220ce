/*
 * Maps the selected studio section to the portal composable that draws it and builds the callbacks
 * each page needs. Pages that can change shared data get the current revision number and a
 * callback that increments it. Because those pages all read the same revisionState, an increment
 * made on one page recomposes whichever of them is showing. Work-management callbacks write into
 * managedWorkIdState, and view callbacks pass along the section the work was opened from.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.obrivex.android.platform.CreatorWork
import com.obrivex.android.platform.UserProfile

/** Renders the page body for the selected studio section. */
@Composable
internal fun CreatorStudioPageBody(
    section: CreatorStudioSection,
    model: AppViewModel,
    profile: UserProfile?,
    select: (CreatorStudioSection) -> Unit,
    back: () -> Unit,
    onOpenSettings: () -> Unit,
    shownManagedWorkId: String?,
    managedWorkIdState: MutableState<String?>,
    onViewWork: (CreatorWork, CreatorStudioSection) -> Unit,
    revisionState: MutableIntState
) {
    // This is an exhaustive statement over CreatorStudioSection, and each branch builds its
    // callbacks inside itself. Remembered lambdas therefore belong to that branch's composition
    // and are dropped when the section changes.
    when (section) {
        CreatorStudioSection.Overview -> {
            // Reading through the delegate subscribes this branch to revisionState, so an
            // increment from any page recomposes it with the new number.
            val revision by revisionState
            // Bumps the shared revision, for example from 3 to 4. Using remember without keys
            // keeps one lambda instance across recompositions, so the child receives a stable
            // callback.
            val onRevision: () -> Unit = remember { { revisionState.value = revisionState.value + 1 } }
            PortalOverview(model, revision, profile, select, back, onRevision, onOpenSettings)
        }
        CreatorStudioSection.Services -> CreatorServiceHub(select)
        CreatorStudioSection.Publish -> PortalPublishGuide(select)
        CreatorStudioSection.Environment -> PortalEnvironment(select)
        CreatorStudioSection.Cloud -> {
            val revision by revisionState
            val onRevision: () -> Unit = remember { { revisionState.value = revisionState.value + 1 } }
            PortalCloud(model, revision, onRevision, select)
        }
        CreatorStudioSection.Works -> {
            val revision by revisionState
            val onRevision: () -> Unit = remember { { revisionState.value = revisionState.value + 1 } }
            // The nullable parameter lets the Works page both select a managed work by id and
            // clear the selection with null.
            val onManagedWork: (String?) -> Unit = remember(managedWorkIdState) {
                { managedWorkIdState.value = it }
            }
            // Fixes Works as the second argument to onViewWork, recording which section the work
            // was viewed from.
            val onViewWorkItem: (CreatorWork) -> Unit = remember(onViewWork) {
                { work -> onViewWork(work, CreatorStudioSection.Works) }
            }
            PortalWorks(model, revision, onRevision, select, shownManagedWorkId, onManagedWork, onViewWorkItem)
        }
        CreatorStudioSection.Deployments -> {
            val revision by revisionState
            val onRevision: () -> Unit = remember { { revisionState.value = revisionState.value + 1 } }
            // Managing a work from Deployments first switches the section to Works and then stores
            // the id in managedWorkIdState. Unlike the Works branch, this callback takes no null.
            val onManagedWork: (String) -> Unit = remember(select, managedWorkIdState) {
                { workId ->
                    select(CreatorStudioSection.Works)
                    managedWorkIdState.value = workId
                }
            }
            // Same wrapper as in Works, but it records Deployments as the section the work was
            // viewed from.
            val onViewWorkItem: (CreatorWork) -> Unit = remember(onViewWork) {
                { work -> onViewWork(work, CreatorStudioSection.Deployments) }
            }
            PortalHosting(model, revision, onRevision, onManagedWork, onViewWorkItem)
        }
        // These pages get the plain value and no callback to change it. Reading .value during
        // composition still subscribes them to later increments.
        CreatorStudioSection.Analytics -> PortalAnalytics(model, revisionState.value)
        CreatorStudioSection.Earnings -> PortalEarnings(model, revisionState.value)
        CreatorStudioSection.Verification -> PortalVerification(model, revisionState.value, profile, select)
        CreatorStudioSection.Token -> {
            val revision by revisionState
            val onRevision: () -> Unit = remember { { revisionState.value = revisionState.value + 1 } }
            PortalToolConnection(model, revision, onRevision)
        }
        CreatorStudioSection.Billing -> PortalComingSoon(section, select)
        CreatorStudioSection.Tutorial -> PortalTutorialGuide(select)
        // The metric detail section reuses the analytics page with the same revision number.
        CreatorStudioSection.SectionMetricDetail -> PortalAnalytics(model, revisionState.value)
    }
}
