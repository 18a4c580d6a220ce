/*
 * Renders the profile screen for a visitor without a full account as one vertically scrolling
 * column. From top to bottom it shows a cropped banner, an avatar and name header, an optional
 * error row with a retry button, a sign-in card, and two card groups of navigation rows. The
 * screen keeps no state of its own: all data arrives as strings, and every tap is passed to a
 * lambda supplied by the caller. The sign-in button and all four rows of the first group call
 * onUpgrade. The private helpers assemble the groups: GuestProfileGroup is the bordered container,
 * GuestProfileEntry is one tappable row, and GuestProfileDivider is the inset rule the caller
 * places between rows.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Help
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MonetizationOn
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/**
 * Stateless entry point. A blank nickname, username or identityLabel falls back to a placeholder
 * or is omitted, and an empty actionLabel hides the error row. extraBottom is added to a fixed
 * 14dp, so passing 56dp leaves 70dp of space after the last card. Passing a ScrollState lets the
 * caller observe or hold the scroll position; otherwise one is remembered here.
 */
@Composable
fun GuestProfileContent(
    nickname: String,
    username: String,
    avatarUrl: String,
    identityLabel: String,
    modifier: Modifier = Modifier,
    extraBottom: Dp = 0.dp,
    state: ScrollState = rememberScrollState(),
    actionLabel: String = "",
    onAction: () -> Unit = {},
    onUpgrade: () -> Unit,
    onDiscover: () -> Unit,
    onHelp: () -> Unit,
    onPrivacy: () -> Unit,
) {
    // The bottom padding comes after verticalScroll in the chain, so it belongs to the scrolled
    // content. It appears only once the user reaches the end, instead of shrinking the visible
    // viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(state)
            .padding(bottom = extraBottom + 14.dp),
    ) {
        // The banner's height follows its width, so a 360dp-wide screen gets a banner of about
        // 165dp (360 / 2.18). Crop fills that box without letterboxing. The null description marks
        // the banner as decorative.
        BundledArtwork(
            path = "drawable/profile_banner_pixel_coast.png",
            description = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(2.18f),
            scale = ContentScale.Crop,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 17.dp, end = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Modifier order matters here. The shadow is drawn before the clip, so it is not cut
            // off. The surface-coloured background and the 3dp border form a ring, and the 3dp
            // padding insets the picture to 58dp inside that ring. The -6dp offset lifts the
            // avatar slightly toward the banner.
            Box(
                modifier = Modifier.offset(y = (-6).dp).size(64.dp).shadow(3.dp, CircleShape).clip(CircleShape).background(MaterialTheme.colorScheme.surface).border(3.dp, MaterialTheme.colorScheme.surface, CircleShape).padding(3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The default avatar is drawn first and the remote image is stacked over it in the
                // same Box. The default therefore shows until the remote image paints, and it is
                // the only picture when avatarUrl is blank.
                DefaultUserAvatar(Modifier.fillMaxSize())
                if (avatarUrl.isNotBlank()) AsyncImage(model = avatarUrl, contentDescription = "头像", modifier = Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
            }
            // weight(1f) gives this column all the width left after the 64dp avatar.
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp, top = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This inner row takes the width left beside the 48dp privacy button. Inside
                    // it, the name uses weight(1f, fill = false), so it takes only the width it
                    // needs. A short name keeps the tag right beside it, and a long name is
                    // ellipsized instead of pushing the tag off screen.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A blank nickname shows the same fixed label that appears in the orange
                        // tag.
                        Text(
                            text = nickname.ifBlank { "游客" },
                            modifier = Modifier.weight(1f, fill = false),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 26.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Surface(shape = AppCorners.tag, color = Color(0xFFFF8000)) {
                            Text(
                                text = "游客",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = Color.Black,
                                    fontSize = 10.sp,
                                    lineHeight = 14.sp,
                                ),
                                maxLines = 1,
                            )
                        }
                    }

                    // The icon is 18dp but the button keeps a 48dp touch target. The Icon's
                    // description is null, so the spoken label is set on the button itself. This
                    // button calls the same onPrivacy callback as the last row of the second
                    // group.
                    IconButton(onClick = onPrivacy, modifier = Modifier.size(48.dp).semantics { contentDescription = "隐私与账号设置" }) {
                        Icon(
                            imageVector = Icons.Outlined.Security,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Color(0xFF555555),
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank username is shown as a dash. Unweighted children of a Row are
                    // measured first, so the identity label gets its full width. The username,
                    // weighted without fill, then shrinks and ellipsizes into whatever space
                    // remains.
                    Text(
                        text = "wovoon 号：${username.ifBlank { "—" }}",
                        modifier = Modifier.weight(1f, fill = false),
                        color = Color(0xFF777777),
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The separator and the identity label are shown or hidden together.
                    if (identityLabel.isNotBlank()) {
                        Text(text = "|", color = Color(0xFF777777), fontSize = 12.sp)
                        Text(
                            text = identityLabel,
                            color = Color(0xFF777777),
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // The check uses isNotEmpty rather than isNotBlank, so a label made only of spaces still
        // shows this row.
        if (actionLabel.isNotEmpty()) {
            Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = actionLabel,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                )
                // The retry button does nothing itself; it calls the caller's onAction.
                TextButton(onClick = onAction, shape = AppCorners.control) { Text("点击重试", fontSize = 12.sp) }
            }
        }
        // Stacks the sign-in card and both groups with a 14dp gap between them.
        Column(modifier = Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Surface(
                shape = AppCorners.card,
                color = Color.White,
                border = BorderStroke(0.75.dp, Color(0xFFF2E6D7)),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.size(32.dp).clip(CircleShape).background(AppPalette.controlContainer),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.VerifiedUser,
                            contentDescription = null,
                            modifier = Modifier.size(19.dp),
                            tint = AppPalette.onControlContainer,
                        )
                    }
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("登录，保存游戏记录", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
                        Text(
                            text = "绑定手机号，换设备也能找回账号",
                            color = Color(0xFF777777),
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    // The minimum height keeps the button at least 48dp tall even with compact
                    // text and padding. It calls onUpgrade, the same target as every row of the
                    // first group.
                    Button(
                        onClick = onUpgrade,
                        modifier = Modifier.heightIn(min = 48.dp),
                        shape = AppCorners.control,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF8000), contentColor = Color.Black),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                    ) { Text("立即登录", style = MaterialTheme.typography.labelSmall.copy(color = Color.Black, fontSize = 12.sp, lineHeight = 16.sp)) }
                }
            }
            // The four account-only rows each show a sign-in hint as their subtitle. They all
            // route to onUpgrade rather than to separate screens.
            GuestProfileGroup {
                GuestProfileEntry("我的点金", "登录后使用", { ProfileCoinsIcon(18.dp) }, onClick = onUpgrade)
                GuestProfileDivider()
                GuestProfileEntry("我的收藏", "登录后使用", { ProfileFavoritesIcon(18.dp) }, onClick = onUpgrade)
                GuestProfileDivider()
                GuestProfileEntry("我的关注", "登录后使用", { Icon(imageVector = Icons.Outlined.StarBorder, contentDescription = null, modifier = Modifier.size(18.dp)) }, onClick = onUpgrade)
                GuestProfileDivider()
                GuestProfileEntry("创作者中心", "登录后使用", { Icon(imageVector = Icons.Outlined.Videocam, contentDescription = null, modifier = Modifier.size(18.dp)) }, onClick = onUpgrade)
            }
            // These rows pass no subtitle, so the empty default keeps the hint text hidden.
            GuestProfileGroup {
                GuestProfileEntry("帮助与反馈", icon = { Icon(imageVector = Icons.AutoMirrored.Outlined.Help, contentDescription = null, modifier = Modifier.size(18.dp)) }, onClick = onHelp)
                GuestProfileDivider()
                GuestProfileEntry("隐私与账号管理", icon = { Icon(imageVector = Icons.Outlined.ManageAccounts, contentDescription = null, modifier = Modifier.size(18.dp)) }, onClick = onPrivacy)
            }
        }
    }
}

/**
 * The content lambda has a ColumnScope receiver and is passed straight to the inner Column, so the
 * caller's rows and dividers stack vertically. No colour is given, so the Surface uses the theme's
 * default, while the sign-in card above sets white explicitly.
 */
@Composable private fun GuestProfileGroup(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        shape = AppCorners.card,
        border = BorderStroke(0.75.dp, Color(0xFFECEDEF)),
    ) {
        Column(modifier = Modifier.fillMaxWidth(), content = content)
    }
}
/**
 * The 14dp inset matches the horizontal padding of GuestProfileEntry, so each rule lines up with
 * the start of the row icons.
 */
@Composable private fun GuestProfileDivider() = HorizontalDivider(modifier = Modifier.padding(horizontal = 14.dp), thickness = 0.5.dp, color = Color(0xFFECEDEF))
/**
 * Modifier order matters here. clickable comes before heightIn and padding, so the ripple and the
 * touch area cover the whole row including its padding, and the row is at least 48dp tall. The
 * weighted title pushes the optional subtitle and the chevron to the end. The fixed 24dp icon box
 * centres icons of any size, so the titles line up.
 */
@Composable
private fun GuestProfileEntry(title: String, subtitle: String = "", icon: @Composable () -> Unit, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).heightIn(min = 48.dp).padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) { icon() }
        Text(text = title, modifier = Modifier.weight(1f), fontSize = 15.sp, lineHeight = 21.sp)
        // An empty subtitle is omitted rather than drawn as blank text.
        if (subtitle.isNotEmpty()) Text(text = subtitle, color = Color(0xFF858585), fontSize = 12.sp)
        Icon(imageVector = Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFF999999))
    }
}

/**
 * A decorative wrapper that sizes a coin icon. It is used as the icon slot of a GuestProfileEntry.
 */
@Composable private fun ProfileCoinsIcon(size: Dp) = Icon(Icons.Outlined.MonetizationOn, contentDescription = null, modifier = Modifier.size(size))

/**
 * A decorative wrapper that sizes a heart icon, used the same way as ProfileCoinsIcon.
 */
@Composable private fun ProfileFavoritesIcon(size: Dp) = Icon(Icons.Outlined.FavoriteBorder, contentDescription = null, modifier = Modifier.size(size))
