/*
 * Renders the store search screen: a top row with a back button, a single-line query field and a
 * search button, above an animated page area. The caller owns all the state. qState holds the live
 * text, and submittedState holds the last submitted query. Editing the text away from the
 * submitted query drops viewState back to Landing and clears the submission. The keyboard's search
 * action and the button both call submitSearch with identical arguments, and back calls
 * closeSearch. The page area is rebuilt from a snapshot of the view, the submitted query and every
 * content state, inside a key on owner.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.AccountSessionIdentity
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.SearchCreator
import com.obrivex.android.runtime.AppRuntime

import kotlin.Result
import kotlin.text.trim

/**
 * Keeps no state of its own; every value it shows or changes comes in as hoisted state, so each
 * caller decides how long queries, history results and the clear-dialog flag live.
 */
@Composable
internal fun StoreSearchBoxContent(
    owner: String,
    active: Boolean,
    viewState: MutableState<SearchView>,
    qState: MutableState<String>,
    submittedState: MutableState<String>,
    historyResultState: MutableState<Result<List<String>>>,
    historyMessageState: MutableState<String>,
    clearDialogState: MutableState<Boolean>,
    hotState: State<SearchContentState<AppListing>>,
    picksState: State<SearchContentState<AppListing>>,
    creatorsState: State<SearchContentState<SearchCreator>>,
    resultsState: State<SearchContentState<AppListing>>,
    authorResultsState: State<SearchContentState<SearchCreator>>,
    hotController: SearchContentController<AppListing>,
    pickController: SearchContentController<AppListing>,
    creatorController: SearchContentController<SearchCreator>,
    resultController: SearchContentController<AppListing>,
    authorResultController: SearchContentController<SearchCreator>,
    metricRevisionState: State<Long>,
    sessionState: State<AccountSessionIdentity?>,
    vm: AppViewModel,
    runtime: AppRuntime,
    historyStore: SearchHistory,
    onClose: () -> Unit,
    onOpenWork: (AppListing) -> Unit,
    onOpenCreator: (String) -> Unit,
    keyboardInset: Dp,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
) = BoxWithConstraints {
    // Width is capped at 840dp when isTabletLandscapeWindow holds for the constraints, otherwise
    // at TabletPortraitContentMaxWidth. The bottom padding comes from keyboardAwareBottomLift, so
    // the content moves up by an amount derived from keyboardInset.
    Column(
        modifier = Modifier
            .widthIn(max = if (isTabletLandscapeWindow(maxWidth, maxHeight)) 840.dp else TabletPortraitContentMaxWidth)
            .fillMaxSize()
            .statusBarsPadding()
            .padding(bottom = keyboardAwareBottomLift(keyboardInset))
            // Navigation bar padding only while the keyboard is hidden.
            .then(if (keyboardInset == 0.dp) Modifier.navigationBarsPadding() else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Read once per recomposition of the row, so the field value and the choice of
            // trailing icon always agree on the same text.
            val currentQuery = qState.value
            IconButton(
                onClick = {
                    closeSearch(
                        focusManager = focus,
                        keyboardController = keyboard,
                        onClose = onClose,
                        viewState = viewState,
                        submittedState = submittedState,
                    )
                },
                content = searchBackIcon,
            )

            // Each edit is passed through SearchHistory.limitInput before it is stored. The
            // trimmed result is then compared with the submitted query. For example, with "maps"
            // submitted, typing "maps " trims to "maps" and the results stay put. Typing "mapsx"
            // differs, so the screen returns to Landing.
            OutlinedTextField(
                value = currentQuery,
                onValueChange = {
                    qState.value = SearchHistory.limitInput(it)
                    if (qState.value.trim() != submittedState.value) {
                        // Resetting the view and clearing the submission together changes both
                        // parts of the page snapshot's content key, so the page area switches to
                        // the landing page.
                        viewState.value = SearchView.Landing
                        submittedState.value = ""
                    }
                },
                modifier = Modifier.weight(1f),
                leadingIcon = searchLeadingIcon,
                trailingIcon = if (currentQuery.isEmpty()) {
                    // With empty text there is no trailing icon at all, so the clear control only
                    // appears once something has been typed.
                    null
                } else {
                    {
                        // trailingIconContent receives the same three states that editing touches,
                        // letting it change the text, the submission and the view as one action.
                        trailingIconContent(
                            qState = qState,
                            submittedState = submittedState,
                            viewState = viewState,
                        )
                    }
                },
                singleLine = true,
                shape = AppCorners.control,
                placeholder = searchPlaceholder,
                textStyle = LocalTextStyle.current.copy(fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        submitSearch(
                            focus,
                            keyboard,
                            qState,
                            submittedState,
                            viewState,
                            historyStore,
                            owner,
                            runtime,
                            historyResultState,
                            historyMessageState,
                        )
                    },
                ),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = AppPalette.accent,
                    unfocusedBorderColor = AppPalette.accent,
                    unfocusedContainerColor = AppPalette.surfaceMuted,
                ),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Enabled only while the text has a non-whitespace character, so the button cannot
            // submit a blank query. The keyboard's search action above calls submitSearch without
            // reading this flag.
            Button(
                modifier = Modifier.heightIn(min = 54.dp),
                onClick = {
                    submitSearch(
                        focus,
                        keyboard,
                        qState,
                        submittedState,
                        viewState,
                        historyStore,
                        owner,
                        runtime,
                        historyResultState,
                        historyMessageState,
                    )
                },
                shape = AppCorners.control,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 14.dp),
                enabled = qState.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppPalette.accent,
                    contentColor = Color.White,
                ),
                content = searchButtonContent,
            )
        }

        // Keying on owner discards everything remembered inside, including transition state,
        // whenever owner changes, so one owner's page is never animated from another's.
        key(owner) {
            // Reading every .value here ties this scope to all seven states, so a change in any of
            // them produces a new snapshot and recomposes the page area.
            val page = SearchPageSnapshot(
                viewState.value,
                submittedState.value,
                hotState.value,
                picksState.value,
                creatorsState.value,
                resultsState.value,
                authorResultsState.value,
            )
            // A move counts as forward whenever the target view is anything but Landing, so
            // entering results animates forward and returning to Landing animates back. The
            // content key is only the view and query pair, so content-state updates under the same
            // pair keep the same key. SearchPageContent returns a function that is then applied to
            // the snapshot handed to this block.
            AppPageTransition(
                targetState = page,
                modifier = Modifier.weight(1f),
                isForward = { _, target -> target.view != SearchView.Landing },
                contentKey = { it.view to it.query },
            ) { view ->
                SearchPageContent(
                    active, vm, historyResultState, historyMessageState, clearDialogState, qState, submittedState, viewState, owner, runtime,
                    focus, keyboard, onOpenWork, hotController, pickController, onOpenCreator, creatorController, resultController,
                    authorResultController, metricRevisionState, sessionState, historyStore,
                )(view)
            }
        }
    }
}
