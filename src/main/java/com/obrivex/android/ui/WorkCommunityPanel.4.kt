package com.obrivex.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.WorkCommunity
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.community_first_post
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

// Empty-state card for the community list: offers clearing the filter when one is active,
// otherwise invites the user to publish the first post.
@Composable
fun WorkCommunityEmpty(filtered: Boolean, minHeight: Dp, onClear: () -> Unit, onCompose: () -> Unit) {
    // Content needs at least 441dp before the two text lines (224 image + 10 + 9 + 24 spacers + 52
    // button + 32 + 90 padding). minHeight only stretches the card beyond that and never shrinks
    // it.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight).padding(horizontal = 20.dp).padding(top = 32.dp, bottom = 90.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription makes the image decorative, so accessibility services skip it.
        Image(
            painter = painterResource(Res.drawable.community_first_post),
            contentDescription = null,
            modifier = Modifier.width(244.dp).height(224.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = if (filtered) "没有找到相关帖子" else "还没有公开帖子",
            color = Color(0xFF141923),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 29.sp,
        )
        Spacer(Modifier.height(9.dp))
        Text(
            text = if (filtered) "换个关键词或分类继续看看" else "分享你的第一个作品与创作故事",
            color = Color(0xFF777777),
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp,
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = if (filtered) onClear else onCompose,
            modifier = Modifier.width(224.dp).heightIn(min = 52.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = ConceptOrange,
                contentColor = Color.White,
            ),
        ) {
            Text(
                text = if (filtered) "清除筛选" else "发布第一篇",
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// Header click: without permission the fallback runs; otherwise the busy flag is raised
// and the submission runs in the given scope.
private fun onHeaderCommunityClick(fine: Boolean, onRegionSelect: () -> Unit, scope: CoroutineScope, submitting: MutableState<Boolean>, submit: suspend () -> Unit) {
    if (fine) {
        // The flag is set before the coroutine starts, so it is already true when the click
        // returns. This function never clears it.
        submitting.value = true; scope.launch { submit() }
    } else onRegionSelect()
}

private fun onHeaderPickClick(scope: CoroutineScope, picking: MutableState<Boolean>, pick: suspend () -> Unit) {
    // Same ordering as the submit path: picking is true before pick() starts and is not reset
    // here.
    picking.value = true; scope.launch { pick() }
}

private fun onHeaderAuthorToggle(model: AppViewModel, community: WorkCommunity, mine: Boolean) {
    // When mine is false, an empty id is passed instead of the community's authorId.
    model.selectCommunityAuthor(if (mine) community.authorId else "")
}
