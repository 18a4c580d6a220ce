/*
 * Renders the creator studio screens shown to a signed-out user. CreatorGuestOverview picks the
 * text for the current section through guestIntroduction. It then lays out a PortalPage list of
 * introduction, body, action and footer items, sending login taps to onLogin and section changes
 * to select. The body depends on the section: the overview section gets its own item built from
 * select, and every other section gets a detail item fed the same introduction. The remaining
 * composables are small title, card and step building blocks styled with the shared creator
 * colors.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CreatorGuestOverview(
    onLogin: () -> Unit,
    select: (CreatorStudioSection) -> Unit,
    section: CreatorStudioSection = CreatorStudioSection.Overview
) {
    // Read once at this level and handed to the footer item as an argument.
    val webAction = LocalCreatorWebAction.current
    // Computed once and shared by the introduction item and the detail item, so both show text for
    // the same section.
    val introduction = guestIntroduction(section)

    PortalPage("", itemSpacing = 18) {
        item { GuestIntroductionItem(introduction, onLogin) }

        if (section == CreatorStudioSection.Overview) {
            // Wraps select in a CreatorGuestOverviewItem and calls invoke with that object as
            // receiver, so its content is composed inside this list item.
            item { with(CreatorGuestOverviewItem(select)) { invoke() } }
        } else {
            item { GuestDetailItem(introduction, section, onLogin) }
        }

        // The action and footer items follow the body for every section; only the footer is told
        // which section is showing.
        item { GuestActionItem(select) }
        item {
            GuestFooterItem(
                webAction = webAction,
                section = section
            )
        }
    }
}

/**
 * Each named section from Works to Token gets a title, a two-line subtitle split by a newline, a
 * third string and three label-to-description pairs. Overview, and any section not listed here,
 * falls to the else branch. That branch passes only three strings and leaves the list to
 * GuestIntroduction's default. For example, Analytics yields its own text with three pairs, while
 * Overview yields the general text with no list passed.
 */
private fun guestIntroduction(section: CreatorStudioSection): GuestIntroduction =
    when (section) {
        CreatorStudioSection.Works -> GuestIntroduction(
            "每一份创作，都在这里",
            "从第一版到每一次更新，\n随时查看你的作品与发布进度。",
            "登录账号，管理我的作品",
            listOf(
                "作品资料" to "集中查看作品信息与已上传内容",
                "版本与审核" to "跟进版本进度、审核状态与反馈",
                "作品展示" to "查看已发布作品，核对玩家看到的内容"
            )
        )
        CreatorStudioSection.Analytics -> GuestIntroduction(
            "读懂作品的每一次成长",
            "了解作品被看见、被游玩与被喜欢的情况，\n为下一次创作找到方向。",
            "登录账号，查看作品数据",
            listOf(
                "作品表现" to "查看作品真实的浏览与游玩数据",
                "玩家互动" to "了解点金、点屎、收藏等互动表现",
                "按作品查看" to "选择作品，查看对应的数据详情"
            )
        )
        CreatorStudioSection.Earnings -> GuestIntroduction(
            "创作收入，清晰掌握",
            "作品收益与结算记录集中查看，\n每一笔收入以账号实际记录为准。",
            "登录账号，查看我的收入",
            listOf(
                "收益概览" to "查看账号下作品的实际收入",
                "收入明细" to "核对收益来源与记录",
                "结算记录" to "查看已有结算的进度与结果"
            )
        )
        CreatorStudioSection.Cloud -> GuestIntroduction(
            "为作品连接云端能力",
            "了解作品使用的云服务，\n管理玩家数据与后台规则。",
            "登录账号，查看作品云服务",
            listOf(
                "作品云服务" to "查看作品已接入的云端能力",
                "数据与规则" to "管理作品相关的数据和后台规则",
                "接入指引" to "结合平台教程，在电脑端完成接入"
            )
        )
        CreatorStudioSection.Deployments -> GuestIntroduction(
            "作品运行，随时掌握",
            "集中查看作品的在线运行情况，\n跟进部署状态与版本。",
            "登录账号，查看在线运行",
            listOf(
                "运行状态" to "查看作品真实的部署与运行状态",
                "部署版本" to "核对当前在线的作品版本",
                "作品访问" to "查看作品入口与对应信息"
            )
        )
        CreatorStudioSection.Verification -> GuestIntroduction(
            "开启你的创作者身份",
            "在电脑端提交认证资料，\n提交首部作品后即可获得创作者认证。",
            "登录账号，查看创作者认证",
            listOf(
                "认证状态" to "查看当前账号的认证结果",
                "审核反馈" to "了解认证审核进度及反馈",
                "电脑端办理" to "提交或修改资料，请在电脑端完成"
            )
        )
        CreatorStudioSection.Token -> GuestIntroduction(
            "让制作工具连接作品",
            "连接你的 AI 制作工具，\n在同一账号下管理发布授权。",
            "登录账号，查看工具授权",
            listOf(
                "工具接入" to "了解制作工具的接入方式",
                "发布授权" to "查看当前账号的工具授权",
                "环境准备" to "按平台指引在电脑端准备创作环境"
            )
        )
        else -> GuestIntroduction(
            "让好作品，被看见",
            "从一个灵感，到与玩家相遇。\n在这里，开启你的创作之旅。",
            "登录账号，进入工作台"
        )
    }

@Composable
internal fun GuestSectionTitle(title: String, subtitle: String = "") {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(text = title, color = creatorInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // A blank or whitespace-only subtitle, including the default, drops the second line
        // entirely instead of leaving an empty gap under the title.
        if (subtitle.isNotBlank()) {
            Text(text = subtitle, color = creatorMuted, fontSize = 11.sp)
        }
    }
}

/**
 * Clickable card for one management destination; the caller supplies the modifier that sizes and
 * places it, and onClick handles the tap.
 */
@Composable
internal fun GuestManagementEntry(
    title: String,
    description: String,
    icon: ImageVector,
    modifier: Modifier,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = AppCorners.card,
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFECEEF1))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // The icon is decorative: contentDescription is null, so accessibility services skip
            // it and rely on the title and description text.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(27.dp),
                tint = Color(0xFFF58A00)
            )
            Text(text = title, color = creatorInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(text = description, color = creatorMuted, fontSize = 11.sp, lineHeight = 17.sp)
        }
    }
}

/**
 * Two stacked lines, an accent-colored bold title over a description, with the caller's modifier
 * controlling width and placement.
 */
@Composable
private fun GuestStep(title: String, description: String, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = title, color = Color(0xFFAD6200), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(text = description, color = creatorInk, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
