/*
 * Draws the outer layer of the edit-profile screen: a full-size Surface in the theme's background
 * colour, with the page content inside it. Every value the page needs arrives through the
 * constructor and is passed straight on. The MutableState fields are therefore the state that the
 * page and its actions read and write together.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.obrivex.android.platform.UserProfile

internal class EditProfileScreenSurface(
    private val hasUnsavedTextChanges: Boolean,
    private val onClose: () -> Unit,
    private val mediaStage: State<String?>,
    private val nickname: MutableState<String>,
    private val vm: AppViewModel,
    private val username: MutableState<String>,
    private val bio: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val confirmDiscard: MutableState<Boolean>,
    private val uploadingMediaKind: MutableState<String?>,
    private val cropBytes: MutableState<ByteArray?>,
    private val displayName: String,
    private val handle: String,
    private val displayedProfile: UserProfile,
    private val visibleBanner: String?,
    private val mediaPicker: ImageAttachPicker,
    private val requestedMediaKind: MutableState<String?>,
    private val showBannerActions: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // A new EditProfileScreenPageContent is built on each composition and invoked at once.
            // Its arguments are positional, and several share a type: nickname, username and bio;
            // saving and confirmDiscard; uploadingMediaKind and requestedMediaKind. A reordering
            // would still compile but would wire up the wrong state.
            EditProfileScreenPageContent(
                hasUnsavedTextChanges, onClose, mediaStage, nickname, vm, username, bio,
                saving, confirmDiscard, uploadingMediaKind, cropBytes, displayName, handle,
                displayedProfile, visibleBanner, mediaPicker, requestedMediaKind, showBannerActions
            )()
        }
    }
}
