/*
 * Renders a competition article page as composable content: a header built from the activity's
 * title, phase, time window and policy, then an optional notice, an optional hero node, and each
 * section's heading and nodes. All inputs are captured at construction, so invoke only reads them.
 * The same images list and onImage callback are handed to every node renderer, so image taps
 * report indexes into one shared list. Each section node is first checked for a competition hint,
 * and only when there is none does a tag-based choice pick a renderer, with a generic fallback.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.PublicActivity
import com.obrivex.android.platform.formatBeijingDateTime

/**
 * Implements the composable function type, so an instance can be passed wherever a composable
 * content lambda is expected.
 */
internal class CompetitionEditorialLambda(
    private val activity: PublicActivity,
    private val hero: DocumentNode?,
    private val sections: List<CompetitionArticleSection>,
    private val intro: DocumentNode?,
    private val onAwards: () -> Unit,
    private val now: Long,
    private val images: List<String>,
    private val onImage: (Int) -> Unit
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(22.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Splits at the first full-width or ASCII bar, and limit 2 keeps any later bars in
                // the subtitle: "A｜B|C" gives title "A" and subtitle "B|C". A title with no bar
                // yields one element, so no subtitle is shown.
                val title = activity.title.split('｜', '|', limit = 2)
                Text(title.first().trim(), color = ContestInk, fontSize = 26.sp, lineHeight = 32.sp, fontWeight = FontWeight.ExtraBold)
                title.getOrNull(1)?.trim()?.takeIf(String::isNotBlank)?.let { Text(it, color = ContestInk, fontSize = 17.sp, lineHeight = 23.sp) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(activity.phase(now), modifier = Modifier.background(ContestWash, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 4.dp), color = ContestViolet, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // The date text is omitted when competitionWindow returns null, and weight
                    // lets it take the row width left after the phase badge.
                    activity.competitionWindow()?.let { (start, end) -> Text("${start.formatBeijingDateTime()} — ${end.formatBeijingDateTime()}（北京时间）", Modifier.weight(1f), color = ContestMuted, fontSize = 13.sp, lineHeight = 19.sp) }
                }
                // With a policy, the brief receives the plain text of the intro's last non-blank
                // child, or null if there is no intro or every child is blank. Without a policy,
                // only the awards link is shown.
                activity.policy?.let { CompetitionBrief(it, intro?.children?.lastOrNull { node -> !node.blankBlock() }?.plain(), onAwards) } ?: CompetitionAwardsLink(onAwards)
            }
            // Shown only when a policy exists and its notice is not blank.
            activity.policy?.detailNotice?.takeIf(String::isNotBlank)?.let { Column(verticalArrangement = Arrangement.Top) { Text("重要通知", fontWeight = FontWeight.Bold); Text(it) } }
            hero?.let { NativeDocumentNodes(listOf(it), images, false, onImage) }
            for (section in sections) Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                section.heading?.let { CompetitionSectionHeading(it.plain()) }
                // remember keyed on the node computes the hint once per node. A non-null hint
                // takes precedence over every tag branch below.
                for (node in section.nodes) remember(node) { node.competitionHint() }?.let { kind -> CompetitionHint(kind, listOf(node), images = images, onImage = onImage) } ?: when {
                    // Skips the fixed prize pool paragraph when the cash budget is 10000
                    node.tag == "p" && activity.policy?.cashBudget == "10000" && node.plain().filterNot(Char::isWhitespace) == "总奖池10,000元·让每一份好创意被看见" -> Unit
                    node.tag == "hr" -> HorizontalDivider(color = ContestRule)
                    node.tag == "blockquote" -> Surface(color = ContestWash, shape = AppCorners.card) { BlockquoteContent(node, images = images, onImage = onImage) }
                    // Without a non-blank displayTag, this paragraph falls through to the generic
                    // renderer.
                    node.tag == "p" && node.plain().startsWith("本期比赛标签") && activity.displayTag.isNotBlank() -> CompetitionTagBlock(activity, node)
                    node.tag == "ol" && node.voteAndJudgingList() -> IllustratedRules(node, images, onImage)
                    // Order matters: tables that yield activity cards get the editorial layout,
                    // and every other table falls to the prize table, which also receives the
                    // activity id.
                    node.tag == "table" && node.activityTableCards() != null -> CompetitionEditorialTable(node, images, onImage)
                    node.tag == "table" -> CompetitionPrizeTable(node, activity.id, images, onImage)
                    else -> NativeDocumentNodes(listOf(node), images, false, onImage)
                }
            }
        }
    }
}
