/*
 * Renders the guest account management screen, in which the caller supplies all data and every
 * action arrives through a callback. The only local state is two flags that open the device panel
 * and the personal data panel, and both start closed. While `busy` is true, every button is
 * disabled. The device panel shows a single status line, in priority order loading, then error,
 * then loaded but empty. Below that status it always lists whatever `devices` holds.
 * `GuestManagementCard` and `GuestManagementButton` give each section and action the same frame
 * and colour rules.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.PlatformApi

@Composable
fun GuestAccountManagementContent(
    devices: List<PlatformApi.GuestDevice>,
    devicesLoaded: Boolean,
    devicesLoading: Boolean,
    deviceError: String,
    error: String,
    busy: Boolean,
    onBack: () -> Unit,
    onUpgrade: () -> Unit,
    onRefresh: () -> Unit,
    onRevoke: (PlatformApi.GuestDevice) -> Unit,
    onExport: () -> Unit,
    onHelp: () -> Unit,
    onDelete: () -> Unit,
    onLogout: () -> Unit,
) {
    // Held with `remember` rather than `rememberSaveable`, so both panels fold closed again after
    // an activity recreation such as rotation.
    var devicesExpanded by remember { mutableStateOf(false) }
    var personalExpanded by remember { mutableStateOf(false) }
    // The status bar and navigation bar padding keep the header and the last button clear of the
    // system bars on an edge-to-edge window.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F6F4))
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppBackButton(onBack)
            Text(
                text = "隐私与账号管理",
                modifier = Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // This 48dp on the right balances the back button on the left. The weighted title only
            // sits at true centre while `AppBackButton` is also 48dp wide.
            Spacer(Modifier.size(48.dp))
        }

        // `weight(1f)` gives this column all height left under the header, so only the body
        // scrolls. The paddings come after `verticalScroll`, so they pad the scrolled content, and
        // the 28dp bottom gap appears only once the user reaches the end.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            GuestManagementCard(
                "游客账号",
                "绑定手机号，保留当前账号和游戏进度。",
            ) {
                GuestManagementButton(
                    "绑定手机号",
                    enabled = !busy,
                    primary = true,
                    onClick = onUpgrade,
                )
            }
            GuestManagementCard(
                "当前登录",
                "退出后保留账号和本机恢复记录，可通过游客登录重新进入。清除应用数据或卸载后可能无法找回，建议先绑定手机号。",
            ) {
                GuestManagementButton("退出登录", enabled = !busy, onClick = onLogout)
            }
            // The label flips with the flag. Because the button is disabled while `busy`, a panel
            // cannot be opened or closed during an operation.
            GuestManagementButton(
                text = if (devicesExpanded) "收起设备管理" else "登录设备管理",
                enabled = !busy,
                onClick = { devicesExpanded = !devicesExpanded },
            )
            // Opening the panel does not call `onRefresh`. The list shows whatever the caller last
            // passed, and it stays empty until the caller loads it or the refresh button is
            // pressed.
            if (devicesExpanded) {
                GuestManagementCard(
                    "登录设备",
                    "仅在设备不再使用或存在安全风险时撤销。撤销会使该设备的登录和游客恢复凭据失效。",
                ) {
                    // Only the first matching branch shows. If `devicesLoading` is true while
                    // `deviceError` is also set, only the spinner appears. If nothing is loading,
                    // there is no error and `devicesLoaded` is false, no status line appears at
                    // all.
                    if (devicesLoading) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = AppPalette.accent,
                                strokeWidth = 2.dp,
                            )
                            Text(
                                "正在读取登录设备…",
                                color = AppPalette.textSecondary,
                                fontSize = 14.sp,
                            )
                        }
                    } else if (deviceError.isNotEmpty()) {
                        Text(
                            deviceError,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 14.sp,
                            lineHeight = 21.sp,
                        )
                    } else if (devicesLoaded && devices.isEmpty()) {
                        Text(
                            "暂无可显示的登录设备",
                            color = AppPalette.textSecondary,
                            fontSize = 14.sp,
                        )
                    }
                    // The device rows sit outside the status chain above, so previously passed
                    // devices still show under a spinner or an error message. Each row begins with
                    // its own divider, so the first row is also separated from the status line.
                    devices.forEach { device ->
                        HorizontalDivider(color = AppPalette.divider)
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                if (device.current) "当前设备" else "其他登录设备",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The description is hidden when it is blank or contains "ktor" in any
                            // letter case. For example, "Ktor-client/2" is hidden, while "Pixel 7"
                            // is shown.
                            if (device.description.isNotBlank() &&
                                !device.description.contains("ktor", ignoreCase = true)
                            ) {
                                Text(
                                    device.description,
                                    color = AppPalette.textSecondary,
                                    fontSize = 13.sp,
                                    lineHeight = 20.sp,
                                )
                            }
                            // The whole `GuestDevice` goes to `onRevoke` on a single tap, and this
                            // screen asks for no confirmation. The button is also disabled while
                            // devices are loading, so a row from a list that is being replaced
                            // cannot be revoked.
                            GuestManagementButton(
                                "撤销此设备",
                                enabled = !busy && !devicesLoading,
                                danger = true,
                                onClick = { onRevoke(device) },
                            )
                        }
                    }
                    // Both labels call the same `onRefresh`; only the wording changes once
                    // `deviceError` is non-empty.
                    GuestManagementButton(
                        if (deviceError.isNotEmpty()) "重新读取设备" else "刷新设备列表",
                        enabled = !busy && !devicesLoading,
                        onClick = onRefresh,
                    )
                }
            }
            GuestManagementButton(
                text = if (personalExpanded) "收起个人数据管理" else "个人数据与账号注销",
                enabled = !busy,
                onClick = { personalExpanded = !personalExpanded },
            )
            // Export and deletion share this panel, which stays hidden until the toggle above is
            // pressed. Deletion therefore takes at least two taps.
            if (personalExpanded) {
                GuestManagementCard(
                    "个人数据与账号注销",
                    "注销会永久删除账号，请谨慎操作。只想暂时离开，请使用退出登录。",
                ) {
                    Text("导出资料", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "将平台保存的个人资料导出为 JSON 文件留档。文件不作为游戏存档恢复凭据。",
                        color = AppPalette.textSecondary,
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                    )
                    GuestManagementButton("导出我的资料", enabled = !busy, onClick = onExport)
                    HorizontalDivider(color = AppPalette.divider)
                    Text(
                        "永久注销",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "注销后账号与关联游戏进度将被清理，无法恢复。请先确认是否需要导出资料。",
                        color = AppPalette.textSecondary,
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                    )
                    // `onDelete` fires directly from this tap, so any confirmation step has to
                    // live in the caller.
                    GuestManagementButton(
                        "注销游客账号",
                        enabled = !busy,
                        danger = true,
                        onClick = onDelete,
                    )
                }
            }
            // This is the general progress line for `busy`, separate from the device panel's own
            // loading spinner.
            if (busy) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = AppPalette.accent,
                        strokeWidth = 2.dp,
                    )
                    Text("正在处理，请稍候…", fontSize = 14.sp)
                }
            }
            // The account-wide error shows here, near the bottom and apart from `deviceError`,
            // which only shows inside the open device panel.
            if (error.isNotEmpty()) {
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
            }
            // Help is gated by `busy` like every other button, so feedback cannot be opened in the
            // middle of an operation.
            GuestManagementButton("帮助与反馈", enabled = !busy, onClick = onHelp)
        }
    }
}

/**
 * Frames one section as a bordered surface: a bold title, a secondary description, then the
 * caller's content. The content runs in `ColumnScope`, so its items stack under the description
 * with the same 12dp spacing and full-width padding.
 */
@Composable
private fun GuestManagementCard(
    title: String,
    description: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        shape = AppCorners.card,
        color = AppPalette.surface,
        border = BorderStroke(1.dp, AppPalette.divider),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                title,
                color = AppPalette.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                description,
                color = AppPalette.textSecondary,
                fontSize = 13.sp,
                lineHeight = 21.sp,
            )
            content()
        }
    }
}

/**
 * Picks colours from two flags. `primary` takes precedence over `danger` for the border and the
 * container, while the text colour depends only on `danger`. With both set, the button would show
 * an accent fill and border with error-coloured text. When `enabled` is false, the muted container
 * and the half-transparent secondary text replace these colours, but the border colour stays.
 */
@Composable
private fun GuestManagementButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    primary: Boolean = false,
    danger: Boolean = false,
) {
    val contentColor = when {
        danger -> MaterialTheme.colorScheme.error
        else -> AppPalette.textPrimary
    }
    val borderColor = when {
        primary -> AppPalette.accent
        // For a danger button, the error colour is softened to 30% alpha for the outline, while
        // the label stays at full strength.
        danger -> contentColor.copy(alpha = 0.3f)
        else -> AppPalette.divider
    }
    // Full width with a minimum height of 48dp gives each action a large tap target. A long label
    // still wraps and grows the button instead of being clipped.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = enabled,
        shape = AppCorners.control,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (primary) AppPalette.accent else AppPalette.surface,
            contentColor = contentColor,
            disabledContainerColor = AppPalette.surfaceMuted,
            disabledContentColor = AppPalette.textSecondary.copy(alpha = 0.5f),
        ),
        border = BorderStroke(1.dp, borderColor),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(
            text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}
