/*
 * Adds the creator incentive archive to a lazy list as a fixed run of items: a title and note,
 * three highlight images, a tier card, the reward rules, and numbered settlement steps. All
 * content comes from the private constant lists below, and there is no state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obrivex.android.resources.Res
import com.obrivex.android.resources.activity_creator_highlight_publish
import com.obrivex.android.resources.activity_creator_highlight_settlement
import com.obrivex.android.resources.activity_creator_highlight_valid_views

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** A highlight picture of the creator incentive, with its caption. */
private class ActivityHighlight(val image: DrawableResource, val title: String)

/** One reward rule: its title and its explanation. */
private class ActivityRule(val title: String, val copy: String)

/**
 * List order is display order, and each caption also serves as the image's content description.
 */
private val CreatorHighlights = listOf(
    ActivityHighlight(Res.drawable.activity_creator_highlight_publish, "发布作品，开始累计收益"),
    ActivityHighlight(Res.drawable.activity_creator_highlight_settlement, "每日结算，看得见增长"),
    ActivityHighlight(Res.drawable.activity_creator_highlight_valid_views, "只算有效浏览"),
)

/**
 * Each rule renders as its bold title above its copy.
 */
private val CreatorRewardRules = listOf(
    ActivityRule("按广告收益分成", "收益来自作品产生的实际广告收入，不设置固定浏览单价。"),
    ActivityRule("每日结算", "平台按天汇总有效浏览和广告收入，收益核验后进入收入中心。"),
    ActivityRule("满 10 元提现", "可提现余额达到 10 元即可申请，异常流量不进入结算。"),
)

/**
 * Steps carry no numbers of their own, because the numbering is added from the list index when
 * they render.
 */
private val CreatorIncentiveSteps = listOf(
    "上传可体验作品，补齐图标、主图、截图和介绍。",
    "审核通过后进入推荐、发现、排行等展示位。",
    "每天按作品有效浏览与实际广告收益计算分成。",
    "收益完成核验后进入收入中心，满 10 元可申请提现。",
)

/**
 * Each item call adds a separate lazy entry, so the section adds 2 + 3 + 2 + 3 + 1 + 4 = 15
 * entries.
 */
fun LazyListScope.creatorIncentiveArchive() {
    item { Text("收益档案", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
    item { Text("按作品有效浏览与广告收益分成；有效浏览不是购买价，也不是灰产单价。", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    for (highlight in CreatorHighlights) {
        item {
            // With an aspect ratio of 2/3, the height is 1.5 times the width, so a 360dp-wide
            // image takes 540dp. Fit scales the whole picture into that box without cropping.
            Image(
                painter = painterResource(highlight.image),
                contentDescription = highlight.title,
                modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
                contentScale = ContentScale.Fit,
            )
        }
    }
    item { Text("阶梯收益", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
    item {
        // The tier figures sit in a primaryContainer card, which sets them apart from the plain
        // rule text around them.
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("首月有效浏览", style = MaterialTheme.typography.bodyMedium)
                Text("1,000 次自动解锁", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text("后续按单价阶梯审核", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
    for (rule in CreatorRewardRules) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(rule.title, fontWeight = FontWeight.Bold)
                Text(rule.copy)
            }
        }
    }
    item { Text("推广与结算", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
    /**
     * index + 1 makes the first step read "1.".
     */
    CreatorIncentiveSteps.forEachIndexed { index, step ->
        item { Text("${index + 1}. $step") }
    }
}
