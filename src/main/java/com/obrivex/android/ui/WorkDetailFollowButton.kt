/*
 * Renders the follow button on a work detail page. The label and colors come from the follow state
 * and whether a request is pending. The button is disabled while pending, and a null follow state
 * means the state is not known yet.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun WorkDetailFollowButton(following: Boolean?, pending: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Colors use following == true, so a null (unknown) state gets the same colors as not
    // following.
    val containerColor = FollowButtonColors.background(following == true)
    val contentColor = FollowButtonColors.content(following == true)
    // Sets the minimum touch target to 40dp, so the button keeps its 40dp height instead of
    // growing to the Material default.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 40.dp) {
        Button(
            onClick = onClick,
            modifier = modifier.heightIn(min = 40.dp),
            enabled = !pending,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = containerColor,
                contentColor = contentColor,
                disabledContainerColor = containerColor.copy(alpha = 0.55f),
                disabledContentColor = contentColor,
            ),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp),
        ) {
            Text(
                when {
                    // Pending is checked first, so it overrides any follow state. A null state
                    // with no pending request falls through to the loading label.
                    pending -> "处理中"
                    following == true -> "已关注"
                    following == false -> "+关注"
                    else -> "加载中"
                },
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            )
        }
    }
}
