/*
 * Builds the login screens' shared pieces: a scrolling panel with an optional close button, the
 * sign-in method chooser drawn inside it, a main button that shows a spinner while busy, footer
 * links, a chip naming the chosen method, a keep-signed-in checkbox and the SMS button's label.
 * None of these pieces holds state; each takes its flags and callbacks from the caller. The title
 * size comes from LocalViewportSizing, so a screen can provide its own ViewportSizing and
 * otherwise gets 26 sp.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The login pages' text colours. */
internal val BrandText: Color = AppPalette.textPrimary
/**
 * This secondary colour is used for hints, chip subtitles and the checkbox label.
 */
internal val BrandSecondary: Color = AppPalette.textSecondary

/** Sizes that follow the viewport; the login pages read their title size here. */
internal class ViewportSizing(val titleFont: TextUnit = 26.sp)

/**
 * With no provider above it, readers get a default ViewportSizing. Because the local is static,
 * providing a new value recomposes everything under the provider, not only the readers.
 */
internal val LocalViewportSizing = staticCompositionLocalOf { ViewportSizing() }

/** A login page: a scrolling column with a close action when [close] is given. */
@Composable
internal fun LoginAdaptivePanel(close: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // statusBarsPadding is applied before verticalScroll, so the status-bar gap stays outside the
    // scrolling area. The horizontal padding comes after it, so it applies to the scrolled
    // content.
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        // The 48 dp row stays even when close is null, so the content starts at the same height
        // whether or not the panel can be closed.
        Row(Modifier.fillMaxWidth().height(48.dp), horizontalArrangement = Arrangement.End) {
            if (close != null) IconButton(onClick = close) { Icon(Icons.Rounded.Close, contentDescription = "关闭") }
        }
        // The caller's content runs in this Column's scope and is stacked under the close row.
        content()
        // The bottom spacer keeps the last item clear of the edge when the panel is scrolled to
        // its end.
        Spacer(Modifier.height(24.dp))
    }
}

/** The first login page: the sign-in methods. */
@Composable
internal fun AuthMethodSelector(
    onPhone: () -> Unit,
    onAccount: () -> Unit,
    onCreateAccount: () -> Unit,
    onGuest: () -> Unit,
    carrierAvailable: Boolean,
    carrierBusy: Boolean,
    onCarrierClick: () -> Unit,
    onClose: () -> Unit,
) = LoginAdaptivePanel(close = onClose) {
    Text("登录 wovoon", fontSize = LocalViewportSizing.current.titleFont, fontWeight = FontWeight.Bold, color = BrandText)
    Spacer(Modifier.height(8.dp))
    AgreementText()
    Spacer(Modifier.height(24.dp))
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The one-tap carrier button appears only when carrierAvailable is true. It is passed
        // enabled = true, and LoginSubmitButton disables it while carrierBusy, so taps during a
        // request do nothing.
        if (carrierAvailable) LoginSubmitButton("本机号码一键登录", carrierBusy, enabled = true, onClick = onCarrierClick)
        OutlinedButton(onClick = onPhone, modifier = Modifier.fillMaxWidth()) { Text("手机号登录") }
        OutlinedButton(onClick = onAccount, modifier = Modifier.fillMaxWidth()) { Text("账号密码登录") }
        OutlinedButton(onClick = onGuest, modifier = Modifier.fillMaxWidth()) { Text("游客登录") }
        TextButton(onClick = onCreateAccount, modifier = Modifier.fillMaxWidth()) { Text("创建游客账号") }
    }
}

/** The account kinds the account field accepts. */
@Composable
internal fun AccountTypeField() {
    // This is a plain caption, not an input, naming what the account field takes.
    Text("账号：用户名或手机号", fontSize = 13.sp, color = BrandSecondary)
}

/** The page's main action; a spinner replaces its text while [busy]. */
@Composable
internal fun LoginSubmitButton(text: String, busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // busy overrides enabled. For example, enabled = true with busy = true gives a disabled button
    // showing a spinner.
    Button(onClick = onClick, enabled = enabled && !busy, modifier = Modifier.fillMaxWidth().height(48.dp)) {
        // The fixed 48 dp height keeps the button the same size when the spinner takes the place
        // of the text.
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(text)
    }
}

/** The links under an account form; each shows when its action is given. */
@Composable
internal fun AccountBindingFooterActions(
    showBack: Boolean = true,
    onSwitchToSms: (() -> Unit)?,
    showCreate: Boolean = true,
    onCreateAccount: (() -> Unit)?,
    showForgot: Boolean = true,
    onForgotPassword: (() -> Unit)?,
) {
    // SpaceBetween pushes the first and last links to the edges. A single remaining link sits at
    // the start.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // A link shows only when its flag is true and its action is non-null, so a null action
        // hides it even though the flag defaults to true.
        if (showBack && onSwitchToSms != null) TextButton(onClick = onSwitchToSms) { Text("短信验证码登录") }
        if (showCreate && onCreateAccount != null) TextButton(onClick = onCreateAccount) { Text("创建账号") }
        if (showForgot && onForgotPassword != null) TextButton(onClick = onForgotPassword) { Text("忘记密码") }
    }
}

/** A row naming the current sign-in method; a tap goes back to the method choice. */
@Composable
internal fun AuthHandoffChip(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // The clickable modifier comes after fillMaxWidth, so the whole full-width chip responds to
    // taps.
    Surface(shape = AppCorners.control, color = AppPalette.surfaceMuted, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description; the title and subtitle carry the meaning.
            Icon(icon, contentDescription = null, tint = BrandSecondary)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(title, fontSize = 15.sp, color = BrandText)
                Text(subtitle, fontSize = 12.sp, color = BrandSecondary)
            }
        }
    }
}

@Composable
internal fun RememberDeviceRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The checked state belongs to the caller; the checkbox only reports the new value through
        // onCheckedChange.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text("在本设备保持登录", fontSize = 13.sp, color = BrandSecondary)
    }
}

/** Back to the phone sign-in from the guest page. */
@Composable
internal fun RestrictedSmsEntry(onBack: () -> Unit) {
    TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("使用手机号登录") }
}

@Composable
internal fun BlendDivider() = HorizontalDivider()

/** The SMS button's text: the wait, a resend, or the first request. */
internal fun smsSendButtonLabel(canSendCode: Boolean, countdown: Int, codeSent: Boolean, smsDirectResultAvailable: Boolean): String = when {
    // The cases are checked in order. A pending direct result wins, then a running countdown, then
    // an earlier send. For example, countdown 30 with codeSent true gives "30s 后重发", and countdown
    // 0 with codeSent true gives "重新获取".
    smsDirectResultAvailable -> "等待结果"
    countdown > 0 -> "${countdown}s 后重发"
    codeSent -> "重新获取"
    else -> "获取验证码"
}
