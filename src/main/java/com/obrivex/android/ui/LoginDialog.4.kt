package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Single-line filled text field on the muted surface, with a leading icon and the hint as placeholder.
@Composable
internal fun BlendField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    icon: ImageVector,
    keyboardType: KeyboardType,
    secret: Boolean = false,
    enabled: Boolean = true
) {
    // The container color is the same in every state, and the indicator shows only while focused,
    // so a disabled field keeps the muted background.
    TextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(fontSize = 16.sp),
        placeholder = { Text(hint, color = MaterialTheme.colorScheme.secondary) },
        leadingIcon = { Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.secondary) },
        singleLine = true,
        shape = AppCorners.control,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = AppPalette.surfaceMuted,
            unfocusedContainerColor = AppPalette.surfaceMuted,
            disabledContainerColor = AppPalette.surfaceMuted,
            focusedIndicatorColor = MaterialTheme.colorScheme.primary,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent
        ),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
    )
}

@Composable
private fun AgreementText() {
    val openDocument = rememberPublishedDocumentOpener()
    val highlightColor = MaterialTheme.colorScheme.secondary
    val link = Color(0xFFB85D00)
    // Keyed on the opener because both link listeners capture it. Without the key, a new opener
    // would leave the links calling the old one.
    val text = remember(openDocument) {
        buildAnnotatedString {
            append("查看")
            // Each link carries its own listener and style, so a tap runs the listener rather than
            // opening a URL.
            withLink(
                LinkAnnotation.Clickable(
                    tag = "terms",
                    linkInteractionListener = { openDocument("TERMS") },
                    styles = TextLinkStyles(SpanStyle(color = link, textDecoration = TextDecoration.Underline))
                )
            ) {
                append("《用户服务协议》")
            }
            append("与")
            withLink(
                LinkAnnotation.Clickable(
                    tag = "privacy",
                    linkInteractionListener = { openDocument("PRIVACY") },
                    styles = TextLinkStyles(SpanStyle(color = link, textDecoration = TextDecoration.Underline))
                )
            ) {
                append("《隐私政策》")
            }
        }
    }
    // This color reaches only the plain runs, since each link span sets its own color.
    Text(text, color = highlightColor, fontSize = 15.sp)
}

/**
 * Only an 11-character string is masked, keeping the first 3 and last 4 characters, e.g.
 * "13812345678" becomes "138****5678". Any other length, including empty, is returned unchanged.
 */
private fun String.maskedPhoneForLogin(): String =
    if (length == 11) take(3) + "****" + takeLast(4) else this
