/*
 * Lists the sections of the creator studio. Each entry pairs a display label, a Material icon and
 * a portal route. Entries keep their declared order, which is the order Kotlin reports through
 * entries and ordinal. Two entries share a route, so a route alone cannot always tell which
 * section is meant.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each entry's ordinal, so reordering entries changes ordinal values and
 * the order of any list built from entries.
 */
enum class CreatorStudioSection(
    val label: String,
    val icon: ImageVector,
    val route: String
) {
    Services(
        "\u670d\u52a1",
        Icons.Default.Widgets,
        "/services"
    ),
    /**
     * Its route is the portal root "/", which is a prefix of every other route, so a prefix match
     * would find it for any route.
     */
    Overview(
        "\u5de5\u4f5c\u53f0",
        Icons.Outlined.DesktopWindows,
        "/"
    ),
    Publish(
        "\u53d1\u5e03\u4f5c\u54c1",
        Icons.Default.AddCircleOutline,
        "/publish"
    ),
    Works(
        "\u6211\u7684\u4f5c\u54c1",
        Icons.Default.Folder,
        "/works"
    ),
    /**
     * This is the only route with a query string, so an exact comparison against "/cli" does not
     * match it.
     */
    Environment(
        "\u5e73\u53f0\u73af\u5883\u914d\u7f6e",
        Icons.Default.Tune,
        "/cli?step=0"
    ),
    /**
     * Cloud uses the Storage icon, while Deployments below uses the Cloud icon.
     */
    Cloud(
        "\u4f5c\u54c1\u4e91\u670d\u52a1",
        Icons.Default.Storage,
        "/cloud"
    ),
    Deployments(
        "\u4f5c\u54c1\u5728\u7ebf\u8fd0\u884c",
        Icons.Default.Cloud,
        "/hosting"
    ),
    /**
     * Analytics has the same label, icon and route as SectionMetricDetail; the two differ only by
     * enum identity.
     */
    Analytics(
        "\u6570\u636e\u4e2d\u5fc3",
        Icons.Default.Analytics,
        "/data"
    ),
    Earnings(
        "\u6536\u5165\u4e2d\u5fc3",
        Icons.Default.AccountBalanceWallet,
        "/earnings"
    ),
    Verification(
        "\u521b\u4f5c\u8005\u8ba4\u8bc1",
        Icons.Default.Verified,
        "/verification"
    ),
    Token(
        "\u8fde\u63a5\u5236\u4f5c\u5de5\u5177",
        Icons.Default.Key,
        "/token"
    ),
    Billing(
        "\u6a21\u578b\u7528\u91cf",
        Icons.Default.DataUsage,
        "/billing"
    ),
    Tutorial(
        "\u4f7f\u7528\u6559\u7a0b",
        Icons.Default.MenuBook,
        "/tutorial"
    ),
    /**
     * One metric of the data centre, opened from a studio page; it shares the data centre's label,
     * icon and route.
     */
    SectionMetricDetail(
        "\u6570\u636e\u4e2d\u5fc3",
        Icons.Default.Analytics,
        "/data"
    )
}
