/*
 * Draws one creator studio page as a column: an optional title bar, the content of a section, and
 * an optional tinted strip behind the navigation bar. The class keeps the caller's shared state
 * and is itself a composable function of the section to show, so the section drawn can differ from
 * the selected one in `section`. Login state, the section and the managed work id decide whether
 * the header and the bottom strip appear. Content gets page-wide values through composition
 * locals. It registers back handlers through a callback that writes to `nestedBack` only while its
 * section is the selected one.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.CreatorWork
import com.obrivex.android.platform.UserProfile

internal class CreatorStudioScreenChrome(
    private val loggedIn: Boolean,
    private val bottomInset: Dp,
    private val managedWorkId: MutableState<String?>,
    private val back: () -> Unit,
    private val roots: List<CreatorStudioSection>,
    private val onOpenSettings: () -> Unit,
    private val select: (CreatorStudioSection) -> Unit,
    private val revision: MutableIntState,
    private val visible: Boolean,
    private val profile: UserProfile?,
    private val section: MutableState<CreatorStudioSection>,
    private val foreground: State<Boolean>,
    private val nestedBack: MutableState<(() -> Unit)?>,
    private val onRequestLogin: () -> Unit,
    private val pages: SaveableStateHolder,
    private val vm: AppViewModel,
    private val onViewWork: (CreatorWork, CreatorStudioSection) -> Unit,
) : @Composable (CreatorStudioSection) -> Unit {
    /**
     * The `shownSection` parameter is the section to draw. It is compared against `section.value`
     * only when a back handler is registered.
     */
    @Composable
    override fun invoke(shownSection: CreatorStudioSection) {
        // The layout below reads the managed work id through `rememberMotionValue`, not directly
        // from `managedWorkId`.
        val shownManagedWorkId = rememberMotionValue(managedWorkId.value)
        // The page counts as active only when all three are true: it is visible, `foreground`
        // holds true, and the surrounding `LocalPageMotionActive` is true.
        val pageActive = visible && foreground.value && LocalPageMotionActive.current
        val worksWithManagedWork = shownSection == CreatorStudioSection.Works && shownManagedWorkId != null
        // Only the logged-in overview pads the column by `bottomInset` and draws the strip. The
        // content then gets 0.dp through `LocalCreatorBottomInset`. In every other case the column
        // has no bottom padding and the content gets the full `bottomInset`. Either way the inset
        // is applied once.
        val showBottomInset = shownSection == CreatorStudioSection.Overview && loggedIn && !worksWithManagedWork
        // A handler is stored only if `target` is the selected section, so a section drawn while
        // not selected cannot replace the selected one's back action. Passing null clears the
        // handler.
        fun registerBack(target: CreatorStudioSection, action: (() -> Unit)?) {
            if (section.value == target) nestedBack.value = action
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(bottom = if (showBottomInset) bottomInset else 0.dp),
        ) {
            // The header is hidden on the logged-in overview and while a work is being managed.
            if (!worksWithManagedWork && (shownSection != CreatorStudioSection.Overview || !loggedIn)) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(54.dp).padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    AppBackButton(back)
                    // On the overview the title is a fixed string in `CreatorOrange`. Other
                    // sections show their label in `CreatorInk`. Sections in `roots` get 22.sp and
                    // all others get 18.sp.
                    Text(
                        if (shownSection == CreatorStudioSection.Overview) "创作者工作台" else shownSection.label,
                        Modifier.weight(1f),
                        if (shownSection == CreatorStudioSection.Overview) CreatorOrange else CreatorInk,
                        fontSize = if (shownSection in roots) 22.sp else 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // This button only increments `revision`. The content receives the same
                    // counter as `revisionState`, so what the increment does depends on that
                    // content.
                    IconButton({ revision.intValue++ }) { Icon(Icons.Outlined.Add, null) }
                    // On the overview the trailing button opens settings. On other sections it
                    // selects `CreatorStudioSection.Tutorial` through `select`.
                    if (shownSection == CreatorStudioSection.Overview) IconButton(onOpenSettings) {
                        Icon(Icons.Outlined.Settings, null)
                    } else IconButton({ select(CreatorStudioSection.Tutorial) }) {
                        Icon(Icons.AutoMirrored.Outlined.HelpOutline, null)
                    }
                }
            }
            // The box has weight 1f, so it takes all height left between the header and the
            // optional strip.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Without a profile the account id is an empty string, and the header local is
                // empty on the overview. The registration lambda is remembered by `section` and
                // `shownSection`, so it is rebuilt when either changes.
                CompositionLocalProvider(
                    LocalCreatorBottomInset provides if (showBottomInset) 0.dp else bottomInset,
                    LocalCreatorPageActive provides pageActive,
                    LocalCreatorAccountId provides (profile?.id ?: ""),
                    LocalCreatorHeader provides if (shownSection == CreatorStudioSection.Overview) "" else shownSection.label,
                    LocalCreatorBackRegistration provides remember(section, shownSection) {
                        { action: (() -> Unit)? -> registerBack(shownSection, action) }
                    },
                ) {
                    // The content gets the displayed managed work id and also the mutable state.
                    // This lets it change which work is managed.
                    CreatorStudioScreenContent(
                        loggedIn = loggedIn,
                        section = shownSection,
                        onRequestLogin = onRequestLogin,
                        select = select,
                        pages = pages,
                        model = vm,
                        profile = profile,
                        back = back,
                        onOpenSettings = onOpenSettings,
                        shownManagedWorkId = shownManagedWorkId,
                        managedWorkIdState = managedWorkId,
                        onViewWork = onViewWork,
                        revisionState = revision,
                    )
                }
            }
            // The strip's height comes only from `navigationBarsPadding`, so it fills the
            // navigation bar area with a fixed tint.
            if (showBottomInset) Surface(Modifier.fillMaxWidth(), color = Color(0xFFFFF6D8)) {
                Spacer(Modifier.fillMaxWidth().navigationBarsPadding())
            }
        }
    }
}
