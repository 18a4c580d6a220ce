package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ReceivedLikesEmptyItem(
    private val category: MutableState<String>,
    private val refresh: MutableIntState
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 26.dp, vertical = 44.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription keeps accessibility services from announcing the icon; the
            // title text below carries the meaning.
            Icon(
                CommunitySocialIcons.thumbOutline,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Color(0xFFE9BE86)
            )
            // Only the exact value "ALL" selects the general message; any other category,
            // including an unrecognised one, gets the per-category wording.
            Text(
                if (category.value == "ALL") "还没有收到喜欢" else "这类内容还没有获赞",
                modifier = Modifier.padding(top = 14.dp),
                color = LikeInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "每一份喜欢，都会在这里留下记录。",
                modifier = Modifier.padding(top = 8.dp),
                color = LikeMuted,
                fontSize = 13.sp
            )
            // Each tap changes the counter's value, so anything keyed on refresh sees an update
            // even when the list is still empty afterwards.
            TextButton(onClick = { refresh.intValue += 1 }, shape = AppCorners.control) { Text("刷新") }
        }
    }
}
