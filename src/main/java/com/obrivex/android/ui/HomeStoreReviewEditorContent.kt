/*
 * Renders the review editor as a callable data class. The caller owns the content and rating
 * MutableState holders: the star row and text field write into them, and the submit button reads
 * them back into onSubmit. Because the state lives outside this class, typed values survive
 * recomposition, and the caller decides when to reset them. A null review switches the title and
 * submit label to new-review wording, and only canSubmit enables the submit button.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.AppReview

internal data class HomeStoreReviewEditorContent(
    val review: AppReview?,
    val content: MutableState<String>,
    val rating: MutableState<Int>,
    val onDismiss: () -> Unit,
    val onSubmit: (Int, String) -> Unit,
    val canSubmit: Boolean,
) {
    /**
     * Calling the instance like a function emits the composable, so the class serves as a bundle
     * of parameters for the editor body.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(if (review == null) "写评价" else "修改评价", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("评价会同步展示在官网评论区，至少 5 个字。", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // A star is filled when its index is at or below the current rating. Tapping star
                // 3 while the rating is 5 sets it to 3, so ratings can go down as well as up, but
                // this row never sets zero.
                for (next in 1..5) {
                    Icon(
                        if (next <= rating.value) Icons.Default.Star else Icons.Default.StarBorder,
                        contentDescription = null,
                        tint = Brand.amber,
                        modifier = Modifier
                            .size(34.dp)
                            .clickable { rating.value = next },
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            OutlinedTextField(
                value = content.value,
                onValueChange = { content.value = it.take(500) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("评价内容") },
                placeholder = { Text("说说你的使用感受") },
                supportingText = { Text("${content.value.length}/500") },
                maxLines = 7,
                minLines = 5,
            )
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = onDismiss, modifier = Modifier
                    .weight(1f)
                    .height(46.dp), shape = AppCorners.control) { Text("取消") }
                Button(
                    onClick = { onSubmit(rating.value, content.value.trim()) },
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp),
                    enabled = canSubmit,
                    shape = AppCorners.control,
                ) { Text(if (review == null) "提交" else "保存修改") }
            }
        }
    }

}
