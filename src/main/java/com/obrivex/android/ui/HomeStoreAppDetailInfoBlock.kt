/*
 * Renders a collapsible information section for one app listing. Tapping the header row flips the
 * caller-owned expanded flag, and that flag controls whether the detail column is shown. When
 * expanded, the column lists the version and the supported devices and input methods. It also
 * shows the package size when present, the orientation for listings that run on mobile, and the
 * tags when there are any. Because the flag is a MutableState passed in, toggling it here
 * recomposes this block and any other reader of the same state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.AppListing

@Composable
internal fun HomeStoreAppDetailInfoBlock(
    informationExpanded: MutableState<Boolean>,
    listing: AppListing,
    detailTags: List<String>,
    competitionTags: State<Set<String>>,
) {
    // The click label describes the action a tap will perform, so it names the opposite of the
    // current state.
    val informationLabel = if (informationExpanded.value) "收起作品信息" else "展开作品信息"
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The whole row is the click target, and min height 48dp keeps it tall enough to tap.
        // Role.Button lets accessibility services announce it as a button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClickLabel = informationLabel,
                    role = Role.Button,
                    onClick = { informationExpanded.value = !informationExpanded.value },
                )
                .heightIn(min = 48.dp)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) fills the spare width, pushing the state text and icon to the row's end.
            Text(
                text = "作品信息",
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
            )
            Text(
                text = if (informationExpanded.value) "收起" else "展开",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.width(4.dp))
            // The icon has no content description because the click label and the adjacent text
            // already give the state.
            Icon(
                imageVector = if (informationExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        }
        // When collapsed, the details are not composed at all, rather than merely hidden.
        if (informationExpanded.value) {
            Column(
                modifier = Modifier.padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank version shows a dash instead of an empty value.
                homeStoreWorkDetailInformationRow("当前版本", listing.version.ifBlank { "—" })
                // A null, zero or negative size skips the row entirely; for example,
                // packageSizeBytes = 0 shows no size row.
                listing.packageSizeBytes
                    ?.takeIf { it > 0 }
                    ?.let { sizeBytes ->
                        homeStoreWorkDetailInformationRow(
                            "包体大小",
                            homeStorePackageSizeLabel(sizeBytes),
                        )
                    }
                // Tokens are split on commas, trimmed and mapped to labels, then joined with "、".
                // For example, "desktop, mobile" becomes two mapped labels. An empty string yields
                // one empty token, so the row shows an empty value.
                homeStoreWorkDetailInformationRow(
                    "支持设备",
                    listing.supportedDevices.split(',').map(String::trim).map {
                        when (it) {
                            "desktop" -> "电脑"
                            "mobile" -> "手机/平板"
                            else -> it
                        }
                    }.joinToString("、"),
                )
                // Same scheme as devices; an unknown token such as "stylus" is shown as written.
                homeStoreWorkDetailInformationRow(
                    "操作方式",
                    listing.inputMethods.split(',').map(String::trim).map {
                        when (it) {
                            "keyboard" -> "键盘"
                            "mouse" -> "鼠标"
                            "touch" -> "触屏"
                            "gamepad" -> "手柄"
                            else -> it
                        }
                    }.joinToString("、"),
                )
                // The orientation row appears only when supportsMobileRuntime() returns true.
                if (listing.supportsMobileRuntime()) {
                    homeStoreWorkDetailInformationRow(
                        "手机方向",
                        homeStoreMobileOrientationLabel(listing.mobileOrientation),
                    )
                }
                // Reading competitionTags.value during composition means changes to that set
                // recompose this row.
                if (detailTags.isNotEmpty()) {
                    homeStoreWorkDetailTagRow(detailTags, competitionTags.value)
                }
            }
        }
    }
}
