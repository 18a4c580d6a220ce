/*
 * Renders the retry entry for one like group's people list: the stored error text, then a button
 * that launches fetchPeople with the group's state holders. The final argument is true when no
 * people are loaded yet. The button is disabled, and its click is ignored, while readBusy reports
 * busy.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.ReceivedLike
import com.obrivex.android.platform.ReceivedLikePeoplePage
import com.obrivex.android.platform.ReceivedLikePerson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the last error and a button that fetches again while nothing is loading.
 */
@Composable
internal fun LazyItemScope.RetryItem(
  scope: CoroutineScope,
  load: suspend (groupId: String, cursor: String?) -> ReceivedLikePeoplePage,
  group: ReceivedLike,
  onChanged: () -> Unit,
  busyState: MutableState<Boolean>,
  errorState: MutableState<String?>,
  cursorState: MutableState<String?>,
  totalState: MutableState<Long>,
  peopleState: MutableState<List<ReceivedLikePerson>>,
  moreState: MutableState<Boolean>,
  content: @Composable RowScope.() -> Unit,
) {
  // A null error shows as empty text rather than hiding the Text.
  Text(readError(errorState) ?: "", fontSize = 13.sp)
  // The enabled flag reflects the busy state at composition; the onClick check also covers a tap
  // that lands before recomposition.
  TextButton(
    onClick = {
      if (!readBusy(busyState)) {
        // Starts over when no people were loaded yet.
        scope.launch { val empty = readPeople(peopleState).isEmpty(); fetchPeople(load, group, onChanged, busyState, errorState, cursorState, totalState, peopleState, moreState, empty) }
      }
    },
    enabled = !readBusy(busyState),
    shape = AppCorners.control,
    content = content,
  )
}
