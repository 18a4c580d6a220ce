/*
 * Shows a bottom sheet that explains a competition's entry policy. The sheet stacks several parts:
 * a tag card that copies to the clipboard, the period text, a fixed participation guide, fields
 * read from the policy, and rule topics built from the policy's judging notes.
 * competitionRuleGroups sorts note lines into four fixed buckets by keyword regexes, and
 * CompetitionRuleTopics shows one tappable row per non-empty bucket, each opening a dialog with
 * that bucket's lines. Which dialog is open is held in local state keyed on the notes, and the tag
 * card keeps its own copied flag that clears itself after a delay.
 */
package com.obrivex.android.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.CompetitionPolicy
import com.obrivex.android.platform.formatBeijingDateTime
import kotlinx.coroutines.delay

/**
 * Draws three fixed title and body pairs. The first body begins with
 * entryScope(policy?.entryMode), so entryScope receives null when no policy is given.
 */
@Composable
internal fun CompetitionParticipationGuide(policy: CompetitionPolicy?) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each Pair is destructured into title and body, and each pair becomes its own small
        // column.
        listOf(
            "" to "${entryScope(policy?.entryMode)}；提交时须满足当时版本的时间、标签及参赛要求。",
            "" to "按平台记录的提交时间，以北京时间计算，含截止分钟；不以首次发布时间或审核完成时间判断。保存草稿、重新上架或部署不算提交。",
            "" to "参赛归属按提交时的规则登记；后续改标签、调整规则或新一期开始，不会重新分配这些记录。当前不可公开访问的作品不会展示媒体内容。",
        ).forEach { (title, body) ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, color = Color(0xFF60418B), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(body, color = Color(0xFF625C69), fontSize = 14.sp, lineHeight = 22.sp)
            }
        }
    }
}

/**
 * Every trimmed, non-blank line lands in exactly one bucket. The result keeps the fixed title
 * order, keeps lines in input order within each bucket, and leaves out buckets that got no lines.
 */
fun competitionRuleGroups(notes: String): List<Pair<String, List<String>>> {
    val titles = listOf("", "", "", "")
    // Holds one mutable list per title, matched by position, so grouped[i] collects the lines for
    // titles[i].
    val grouped = List(titles.size) { mutableListOf<String>() }
    notes.split(*charArrayOf())
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .forEach { line ->
            val index = when {
                Regex("").containsMatchIn(line) -> 2
                Regex("领奖|领取|公布结果|发奖|奖金作废").containsMatchIn(line) -> 3
                Regex("每个注册用户|票数只产生|投票规则").containsMatchIn(line) -> 0
                else -> 1
            }
            // The index is always between 0 and 3, so it stays inside grouped, which has
            // titles.size lists.
            grouped[index] += line
        }

    // Empty buckets are filtered out after pairing, so positions in the returned list can differ
    // from the bucket indices used above.
    return titles.mapIndexed { index, title ->
        title to grouped[index].toList()
    }.filter { (_, lines) -> lines.isNotEmpty() }
}

@Composable
fun CompetitionRuleTopics(notes: String) {
    // The grouping is recomputed only when notes changes, not on every recomposition.
    val groups = remember(notes) { competitionRuleGroups(notes) }
    // A null value means no dialog is open. The state is keyed on notes, so an open dialog closes
    // if the notes change.
    var activeTitle by remember(notes) { mutableStateOf<String?>(null) }
    // Both remember calls run before this early return. Nothing is drawn when no bucket holds a
    // line.
    if (groups.isEmpty()) return

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        groups.forEach { (title, lines) ->
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFFF5F2F9),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Tapping a row only stores its title; the dialog below looks the
                            // group up again by that title.
                            activeTitle = title
                        }
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                ) {
                    Text(
                        title,
                        color = Color(0xFF382E45),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                    )
                    // The badge shows how many lines are in the group.
                    Text(
                        lines.size.toString(),
                        color = Color(0xFF8C8099),
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }

    // find returns the first group whose title equals activeTitle. Groups are told apart only by
    // title, so if two groups shared a title, the first one would open.
    val activeGroup = groups.find { (title, _) -> title == activeTitle }
    if (activeGroup != null) {
        val (title, lines) = activeGroup
        // Both dismissing the dialog and pressing its button reset activeTitle to null, which
        // removes the dialog on the next composition.
        AlertDialog(
            onDismissRequest = { activeTitle = null },
            title = { Text(title, fontSize = 18.sp) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    modifier = Modifier
                        .heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Numbering starts at 1: the third line is shown as "3. " followed by the
                    // line.
                    lines.forEachIndexed { index, line ->
                        Text(
                            "${index + 1}. $line",
                            fontSize = 14.sp,
                            lineHeight = 23.sp,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { activeTitle = null }) { Text("我已知晓") }
            },
        )
    }
}

/**
 * The sheet is shown whenever this is composed. dismiss is called both on a swipe or outside tap
 * and on the close button, so the caller must stop composing the sheet there.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CompetitionRulesSheet(
    policy: CompetitionPolicy?,
    tag: String,
    period: String,
    dismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .padding(horizontal = 22.dp)
                .navigationBarsPadding(),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
            ) {
                Text(
                    "",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = dismiss) { Text("关闭") }
            }

            // weight(1f) gives this scrolling column the height left under the header row, so the
            // close button stays in place while the content scrolls.
            Column(
                verticalArrangement = Arrangement.spacedBy(18.dp),
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp),
            ) {
                // A blank tag or period hides its element, while the participation guide always
                // shows.
                if (tag.isNotBlank()) {
                    CompetitionTagCopy(tag)
                }
                if (period.isNotBlank()) {
                    Text(
                        period,
                        color = Color(0xFF847B8D),
                        fontSize = 12.sp,
                        lineHeight = 19.sp,
                    )
                }
                CompetitionParticipationGuide(policy)

                // Without a policy, only the tag, period and guide appear.
                if (policy != null) {
                    if (!policy.acceptingEntries) {
                        Text("", fontSize = 14.sp)
                    }
                    if (policy.requireApprovedSubmission) {
                        Text(
                            "本次提交审核通过后登记；提交时间仍按原始记录判断。",
                            fontSize = 14.sp,
                            lineHeight = 22.sp,
                        )
                    }
                    if (policy.cashBudget.isNotBlank()) {
                        Text(policy.cashBudget, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }

                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFFF7F5FA),
                    ) {
                        // Policy details are drawn by CompetitionRulesSheetPolicyBody using the
                        // app's title and secondary text colors.
                        CompetitionRulesSheetPolicyBody(
                            policy = policy,
                            titleColor = AppTitle,
                            labelColor = AppSecondaryText,
                        )
                    }

                    // A value of zero or below hides the per-author limit line.
                    if (policy.maxAwardsPerAuthor > 0) {
                        Text(
                            "每位作者最多 ${policy.maxAwardsPerAuthor} 个获奖作品。",
                            color = Color(0xFF847B8D),
                            fontSize = 13.sp,
                        )
                    }

                    if (policy.eligibilityNotes.isNotBlank()) {
                        Text("", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            policy.eligibilityNotes,
                            color = Color(0xFF625C69),
                            fontSize = 14.sp,
                            lineHeight = 23.sp,
                        )
                    }

                    // Holds up to two times: blank ones are dropped before formatting, so only the
                    // non-blank values are formatted and joined.
                    val schedule = listOf(policy.resultsFrom, policy.resultsBy)
                        .filter { it.isNotBlank() }
                        .map { formatBeijingDateTime(it) }
                    if (schedule.isNotEmpty()) {
                        Text(
                            "${schedule.joinToString("")}（北京时间）",
                            fontSize = 13.sp,
                            lineHeight = 21.sp,
                        )
                    }

                    // The judging notes are turned into topic rows; this draws nothing when the
                    // notes yield no lines.
                    CompetitionRuleTopics(policy.judgingNotes)
                }
            }
        }
    }
}

/**
 * Shows the tag in a card and copies it to the clipboard on tap, switching colors and label while
 * the copied flag is set.
 */
@Composable
private fun CompetitionTagCopy(tag: String) {
    val clipboard = LocalClipboardManager.current
    // Counts copy taps. Both this counter and the copied flag are keyed on tag, so a new tag
    // starts uncopied.
    var copyVersion by remember(tag) { mutableIntStateOf(0) }
    var copied by remember(tag) { mutableStateOf(false) }

    // Resets the copied hint a while after each copy.
    LaunchedEffect(copyVersion) {
        // The skip at 0 keeps the first composition from starting a timer. Each tap raises
        // copyVersion, which restarts this effect and cancels the pending delay, so the hint
        // clears 2400 ms after the last tap. Taps at 0 ms and 1000 ms clear it at 3400 ms.
        if (copyVersion > 0) {
            delay(2400)
            copied = false
        }
    }

    // The background and foreground colors each animate over 180 ms when copied changes.
    val background by animateColorAsState(
        if (copied) Color(0xFFE7F4ED) else Color(0xFFF3EEF9),
        animationSpec = tween(180),
    )
    val foreground by animateColorAsState(
        if (copied) Color(0xFF237449) else Color(0xFF60418B),
        animationSpec = tween(180),
    )

    // Setting copied and raising copyVersion together shows the hint and re-arms the reset timer
    // above.
    Surface(
        onClick = {
            clipboard.setText(AnnotatedString(tag))
            copied = true
            copyVersion += 1
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = background,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(14.dp),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.weight(1f),
            ) {
                Text("", color = foreground, fontSize = 12.sp)
                Text(
                    tag,
                    color = Color(0xFF382E45),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                )
            }
            // Fades between the two labels over 180 ms, the same duration as the color animation.
            Crossfade(targetState = copied, animationSpec = tween(180)) { isCopied ->
                Text(
                    if (isCopied) "已复制" else "复制",
                    color = foreground,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
