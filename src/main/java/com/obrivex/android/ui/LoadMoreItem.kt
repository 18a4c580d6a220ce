package com.obrivex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obrivex.android.platform.ReceivedLike
import com.obrivex.android.platform.ReceivedLikePeoplePage
import com.obrivex.android.platform.ReceivedLikePerson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows a button that fetches the next page while nothing is loading.
 */
@Composable
private fun LazyItemScope.LoadMoreItem(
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
  // Unlike the retry item, this button stays enabled while busy; the check in onClick ignores taps
  // made during a fetch.
  TextButton(
    onClick = {
      if (!readBusy(busyState)) {
        // Passes false, so this fetch never takes the start-over path the retry item uses when no
        // people are loaded.
        scope.launch { fetchPeople(load, group, onChanged, busyState, errorState, cursorState, totalState, peopleState, moreState, false) }
      }
    },
    shape = AppCorners.control,
    content = content,
  )
}
