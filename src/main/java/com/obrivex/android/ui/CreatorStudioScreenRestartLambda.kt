/*
 * Holds the arguments of one creator studio screen call, along with its changed and default flag
 * words. This lets the same call be repeated later with identical values each time the scope
 * recomposes.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import com.obrivex.android.platform.UserProfile

// Re-enters the creator studio screen with the captured arguments when its scope recomposes.
class CreatorStudioScreenRestartLambda(
    val viewModel: AppViewModel,
    val enabled: Boolean,
    val profile: UserProfile?,
    val section: CreatorStudioSection,
    val onBack: Function0<*>,
    val onRefresh: Function0<*>,
    val onDismiss: Function0<*>,
    val onSelectSection: Function1<*, *>,
    val onOpen: Function1<*, *>,
    val content: Function2<*, *, *>,
    val selectedTab: Int,
    val onTabChange: Function1<*, *>,
    val onSearch: Function1<*, *>,
    val isRefreshing: Boolean,
    val isSubmitting: Boolean,
    val progress: Float,
    val onRetry: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val defaultFlags: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The untyped composer and flags are cast to Composer and Int, so any other types throw
     * ClassCastException. The stored fields are forwarded in declaration order to
     * creatorStudioScreenRestart.
     */
    override fun invoke(composer: Any?, changedFlags: Any?): Any? {
        return creatorStudioScreenRestart(
            viewModel, enabled, profile, section, onBack, onRefresh, onDismiss, onSelectSection, onOpen,
            content, selectedTab, onTabChange, onSearch, isRefreshing, isSubmitting, progress, onRetry,
            changed, changed1, defaultFlags, composer as Composer, changedFlags as Int
        )
    }
}
