package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ReceivedLikesErrorItem(
    private val error: MutableState<String?>,
    private val refresh: MutableIntState
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 26.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("获赞记录暂时无法加载", color = LikeInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // A null error still renders this line as empty text rather than dropping it.
            Text(error.value ?: "", modifier = Modifier.padding(top = 8.dp), color = LikeMuted, fontSize = 13.sp)
            // Each tap only bumps the counter, so anything keyed on refresh sees a new value even
            // when a retry fails with the same error.
            TextButton(onClick = { refresh.intValue += 1 }, shape = AppCorners.control) { Text("重新加载") }
        }
    }
}
