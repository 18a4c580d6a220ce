/*
 * Draws one header row for a category tier inside a lazy list: the tier's label on the left and
 * its category count on the right, on a dark bar with rounded corners. An instance is itself a
 * composable function of LazyItemScope, so it can be handed to a lazy list directly as item
 * content.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.CategoryTier

internal class CategoryTierHeaderItem(
    private val tier: CategoryTier,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // The first padding sits outside the background and leaves a 10dp gap above the bar. The
        // second padding sits inside the bar and spaces the text from its edges.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        top = 10.dp,
                    ).background(
                        color = Color(0xFF30343B),
                        shape = RoundedCornerShape(4.dp),
                    ).padding(
                        horizontal = 12.dp,
                        vertical = 6.dp,
                    ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the label take all remaining width, which pushes the count text to the
            // end of the row.
            Text(
                text = tier.label,
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Shows the size of tier.categories followed by a suffix, so a tier with 7 categories
            // reads "7类".
            Text(
                text = tier.categories.size.toString() + "类",
                color = Color(0xFFD5D8DD),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
