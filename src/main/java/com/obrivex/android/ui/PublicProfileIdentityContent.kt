/*
 * Shows the identity line as secondary-colored text of up to two lines, ending in an ellipsis, set
 * a little larger on the author's own profile.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal class PublicProfileIdentityContent(
    private val authorProfile: Boolean,
    private val identityLine: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When authorProfile is true, the text is 15sp on a 20sp line height; otherwise it is 14sp
        // on 18sp.
        Text(
            text = identityLine,
            color = AppPalette.textSecondary,
            fontSize = (if (authorProfile) 15 else 14).sp,
            lineHeight = (if (authorProfile) 20 else 18).sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
