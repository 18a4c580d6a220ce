/*
 * Compose screens for a creator portal: loading the bundled guide JSON, picking cloud features to
 * build a copyable AI task, a publish start page, and a tutorial with concept search and details.
 * creatorGuideContent parses files/creator-content.json and returns null until parsing succeeds.
 * PortalTutorialGuide and callers of PortalFeaturePicker read sections of that content with rows,
 * text and count. The feature picker keeps no state of its own: each edit passes a copy of the
 * stored draft to prefs.update. Web navigation and back handling come from composition locals,
 * LocalCreatorWebAction and LocalCreatorBackRegistration.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.activityRandomId
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.creator_cloudsave_art
import java.util.concurrent.CancellationException

/**
 * Returns the parsed guide, or null while the first load runs or after a parse that yields null.
 * When loading fails, it also shows a retry and web choice; callers must treat null as not yet
 * available.
 */
@OptIn(org.jetbrains.compose.resources.ExperimentalResourceApi::class)
@Composable
fun creatorGuideContent(): JsonValue? {
    // Plain remember, so the guide is read again whenever this composable re-enters composition.
    val guide = remember { mutableStateOf<JsonValue?>(null) }
    val failed = remember { mutableStateOf(false) }
    // Only used as the effect key; bumping it from the retry action restarts the load.
    val reload = remember { mutableIntStateOf(0) }
    val openWeb = LocalCreatorWebAction.current
    // Runs on first composition and again for each new reload value, cancelling any load still in
    // progress.
    LaunchedEffect(reload.intValue) {
        // Hides the failure guide during a retry, but guide keeps its previous value until the new
        // parse finishes.
        failed.value = false
        try {
            // parseLenient returning null is treated as a failure, the same as an exception from
            // reading or decoding.
            guide.value = JsonValue.parseLenient(Res.readBytes("files/creator-content.json").decodeToString())
            if (guide.value == null) failed.value = true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            failed.value = true
        }
    }
    // The failure guide can appear beside an earlier guide: if a retry throws, guide.value keeps
    // the last good parse.
    if (failed.value) {
        CreatorIssueGuide(
            "发布说明暂不可用",
            "本机发布规则读取失败，尚未生成有效任务。当前选择会保留。",
            listOf(
                CreatorIssueChoice(
                    "重新读取说明",
                    "保留当前选择，再读取一次。",
                    CreatorIssueAction("重新读取") { reload.intValue += 1 },
                ),
                CreatorIssueChoice("在电脑继续", "使用网页的最新发布流程。", CreatorIssueAction("查看网页入口") { openWeb("/publish") }),
            ),
        )
    }
    return guide.value
}

/**
 * Copies text and shows a toast; the button is disabled when text is blank, and the full task is
 * shown below as selectable text.
 */
@Composable
fun PortalCopyTask(label: String, text: String) {
    val clipboard = LocalClipboardManager.current
    Button(
        onClick = { clipboard.setText(AnnotatedString(text)); showToast("任务已复制，请到 AI 制作工具粘贴并发送") },
        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp), enabled = text.isNotBlank(),
        shape = AppCorners.control,
    ) { Text(label, fontWeight = FontWeight.Bold) }
    PortalDisclosure("查看完整任务") {
        SelectionContainer { Text(text) }
    }
}

@Composable
fun PortalEnvironment(select: (CreatorStudioSection) -> Unit) = ChatScreen()

/**
 * lockStart hides the main copy button. hideStart hides the start-kind segments and passes
 * "existing" to the tier advice task.
 */
@Composable
internal fun PortalFeaturePicker(
    content: JsonValue?,
    prefs: CreatorAiDraftState = rememberCreatorAiDraft(),
    lockStart: Boolean = false,
    hideStart: Boolean = false,
    publishNote: String = "",
) {
    // Every handler below copies this snapshot and changes one field, so each edit rebuilds the
    // draft from the values read at composition.
    val storedDraft = prefs.value
    val kind = storedDraft.kind; val ideaText = storedDraft.idea
    val selected = storedDraft.selected
    val tier = storedDraft.tierId
    val highFrequency = storedDraft.highFrequency
    val clipboard = LocalClipboardManager.current
    // Retry writes the current draft again unchanged; the page keeps showing the in-memory values
    // either way.
    if (prefs.saveError) {
        CreatorIssueGuide(
            "本机草稿尚未保存",
            "存储写入失败，当前选择仍保留在页面。退出前请复制任务备份。",
            listOf(
                CreatorIssueChoice(
                    "再次保存",
                    "检查设备空间后重试。",
                    CreatorIssueAction("保存本机草稿") { prefs.update(prefs.value) },
                ),
            ),
        )
    }
    val choices = rows(content?.get("features"))
    val tierChoices = rows(content?.get("tiers"))
    // Selected ids with no matching feature row are skipped here, so they add no check hints.
    val picked = choices.filter { it.text("id") in selected }
    // Null when the stored tier id matches no tier row; its text lookups below are still called on
    // that nullable value.
    val tierChoice = tierChoices.firstOrNull { it.text("id") == tier }
    Text(if (hideStart) "联机适配、检查与打包" else "制作与云功能", fontSize = 23.sp, fontWeight = FontWeight.Bold)
    PortalHint(if (hideStart) "打开已有作品，选择新增功能并填写改造要求" else "选择起点，告诉 AI 你的要求")
    if (!hideStart) CreatorSegments(listOf("existing" to "已有作品", "new" to "从想法开始"), kind) { prefs.update(storedDraft.copy(kind = it)) }
    // Input is cut to 2000 characters, so pasting 2500 characters keeps the first 2000.
    OutlinedTextField(
        ideaText, { prefs.update(storedDraft.copy(idea = it.take(2000))) }, Modifier.fillMaxWidth(),
        label = { Text("制作要求", maxLines = 1) },
        minLines = 2,
    )
    Text("需要哪些云功能？", fontWeight = FontWeight.Bold)
    Text("选填，可多选", color = creatorMuted, fontSize = 12.sp)
    choices.forEach { feature ->
        val id = feature.text("id")
        // A selected row uses one colour for both fill and border, so the border blends into the
        // row.
        Surface(shape = AppCorners.card, color = if (id in selected) Color(0xFFE9EBEF) else Color.White, border = BorderStroke(1.dp, if (id in selected) Color(0xFFE9EBEF) else Color(0xFFECEEF1))) {
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Checking adds the id to the selection and unchecking removes it, each saved as a
                // new draft.
                Checkbox(id in selected, { checked -> prefs.update(storedDraft.copy(selected = if (checked) selected + id else selected - id)) })
                // Unknown feature ids fall back to the group icon.
                Icon(when (id) { "ranking" -> Icons.Filled.BarChart; "save" -> Icons.Filled.Cloud; "fair" -> Icons.Filled.Shield; else -> Icons.Filled.Group }, null, Modifier.size(24.dp))
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) { Text(feature.text("title"), fontWeight = FontWeight.Bold); Text(feature.text("benefit"), color = creatorMuted, fontSize = 12.sp, lineHeight = 18.sp) }
            }
        }
    }
    // Tier options are shown only while the "live" feature is selected.
    if ("live" in selected) {
        PortalSelect("联机档位", tier, tierChoices.map { it.text("id") to it.text("title") }) { prefs.update(storedDraft.copy(tierId = it)) }
        PortalHint(tierChoice.text("suitable"))
        val tierResource = content?.get("tierSummaries")?.get(tier)
        PortalHint(tierResource.text("how"))
        // The high-frequency option is offered only for the authoritative and world tiers.
        if (tier in setOf("authoritative", "world")) Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(highFrequency, { prefs.update(storedDraft.copy(highFrequency = it)) }); Text("高频动作同步（叠加竞技传输）", fontSize = 13.sp) }
        // Shows 900 only when the flag is on and the tier is eligible. If the flag stays true
        // after switching to another tier, the tier summary's messages count is shown instead.
        PortalHint("每人每 30 秒消息上限：${if (highFrequency && tier in setOf("authoritative", "world")) "900" else portalNumber(tierResource.count("messages"))} 条；不是实际带宽或流畅度承诺。")
        // The hours line appears only when the summary has an hours count.
        PortalDisclosure("资源与离开后的处理") { PortalHint(tierResource.text("resource")); PortalHint(tierResource.text("departure")); tierResource.count("hours")?.let { hours -> PortalHint("单房最长运行 ${hours} 小时；${tierResource.text("empty")}。重要进度需另做保存。") } }
        PortalDisclosure("联机能力与限制") { PortalHint(tierChoice.text("description")); PortalHint(tierChoice.text("limits")); PortalHint("这是能力方案，不是付费套餐；实际限额以平台当前规则为准。") }
        PortalCopyTask("复制档位判断任务", creatorAdviceTask(content, if (hideStart) "existing" else kind, ideaText))
    }
    // Label and prompt both come from the whole draft, so any edit can change the prompt.
    val (taskLabel, taskPrompt) = creatorFeatureTask(content, storedDraft, hideStart, publishNote)
    // Stores the copied prompt in copiedTask, which the hint below checks through hasCopied.
    if (!lockStart) Button({ clipboard.setText(AnnotatedString(taskPrompt)); prefs.update(storedDraft.copy(copiedTask = taskPrompt)); showToast("任务已复制，请到 AI 制作工具粘贴并发送") }, Modifier.fillMaxWidth(), enabled = taskPrompt.isNotBlank(), shape = AppCorners.control) { Text(taskLabel) }
    // Once hasCopied no longer accepts the current prompt, the hint asks for a new copy.
    PortalHint(if (storedDraft.hasCopied(taskPrompt)) { if (hideStart) "当前任务已复制；在电脑完成适配、验证与打包后，再准备资料并上传。" else "当前任务已复制；请在电脑 AI 工具完成后继续检查打包。" } else "请先复制当前任务；修改制作要求或云功能后需要重新复制。")
    PortalDisclosure("查看完整任务") { SelectionContainer { Text(taskPrompt) } }
    // Without any picked feature a single general check is shown; otherwise there is one check
    // line per picked feature.
    PortalDisclosure("任务说明与完成检查") { PortalHint("AI 会一并配置环境；已有在线功能无论是否勾选，都须核对并适配平台契约。取消勾选不会擅自删除功能。修改要求后需重新复制发送。选择与制作要求按当前账号保存在本机。"); if (picked.isEmpty()) PortalHint("走完主要操作，检查画面、声音和按钮。"); picked.forEach { PortalHint("${it.text("title")}：${it.text("check")}") }; PortalHint("云存档需联网并保存成功，换设备使用同一账号；联机用两个独立玩家账号或会话验证。") }
}

/**
 * One numbered step row: a badge holding number, then title and subtitle.
 */
@Composable
fun CreatorStep(number: String, title: String, subtitle: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Surface(shape = AppCorners.card, color = AppPalette.controlContainer) { Box(Modifier.size(38.dp), contentAlignment = Alignment.Center) { Text(number, color = AppPalette.onControlContainer, fontSize = 20.sp, fontWeight = FontWeight.Bold) } }
        Column(Modifier.weight(1f)) { Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.height(4.dp)); Text(subtitle, color = creatorMuted, fontSize = 12.sp, lineHeight = 18.sp) }
    }
}

/**
 * Opens the web publish flow for a new work, or switches portal sections for updates and the
 * tutorial.
 */
@Composable
fun PortalPublishGuide(select: (CreatorStudioSection) -> Unit) {
    val openWeb = LocalCreatorWebAction.current
    // rememberSaveable keeps the same request id across recreation, so repeated taps on new-work
    // publish pass the same id to creatorPublishPath.
    val activityRequest = rememberSaveable { activityRandomId() }
    PortalPublishStart(
        onNew = { openWeb(creatorPublishPath(false, newRequestId = activityRequest)) },
        onUpdate = { select(CreatorStudioSection.Works) },
        onTutorial = { select(CreatorStudioSection.Tutorial) },
        onDocs = { openWeb("/sdk-docs") },
    )
}

/**
 * Stateless layout: every navigation goes through the four callbacks, and only the copy button
 * acts here.
 */
@Composable
fun PortalPublishStart(onNew: () -> Unit, onUpdate: () -> Unit, onTutorial: () -> Unit, onDocs: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    PortalPage("发布作品", "在电脑完成上传，作品和审核结果同步到 APP") {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PortalHint("在电脑完成制作与打包后，从创作者网页上传。")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onTutorial, shape = AppCorners.control) { Text("查看使用教程") }
                    TextButton(onDocs, shape = AppCorners.control) { Text("查看 SDK 文档") }
                }
                // Copies the same sentence the hint above shows.
                TextButton({ clipboard.setText(AnnotatedString("在电脑完成制作与打包后，从创作者网页上传。")); showToast("已复制") }, shape = AppCorners.control) { Text("复制发布步骤") }
            }
        }
        item { Button(onNew, Modifier.fillMaxWidth(), shape = AppCorners.control) { Text("发布新作品") } }
        item { TextButton(onUpdate, Modifier.fillMaxWidth(), shape = AppCorners.control) { Text("更新已有作品") } }
        item { PortalHint("作品和审核结果会同步到 APP。") }
    }
}

/**
 * Tab, search query and open concept id are saveable, so they survive recreation; an empty
 * conceptId means no detail is open.
 */
@Composable
fun PortalTutorialGuide(select: (CreatorStudioSection) -> Unit) {
    val content = creatorGuideContent()
    val tab = rememberSaveable { mutableStateOf("overview") }
    val query = rememberSaveable { mutableStateOf("") }
    val conceptId = rememberSaveable { mutableStateOf("") }
    val registerBack = LocalCreatorBackRegistration.current
    // Outside the overview, system back returns to the overview first.
    DisposableEffect(tab.value) {
        // Registers a back handler only outside the overview. Because the effect is keyed on the
        // tab, onDispose clears the old handler before the next tab registers its own.
        registerBack(if (tab.value != "overview") ({ tab.value = "overview" }) else null)
        onDispose { registerBack(null) }
    }
    // These ids must match the when branches below; an id with no branch shows only the return
    // links.
    val sections = listOf(
        "overview" to "从这里开始",
        "flow" to "一步步制作与发布",
        "cloud" to "给作品加云功能",
        "tools" to "连接制作工具",
        "concepts" to "名词解释",
    )
    PortalPage("使用教程", "从制作到发布，再到在线运行与运营") {
        if (tab.value == "overview") {
            item { Button({ tab.value = "flow" }, Modifier.fillMaxWidth(), shape = AppCorners.control) { Text("从第一步开始") } }
            item { PortalHint("按主题选择要看的内容。") }
            item { Column { sections.forEach { (id, title) -> TextButton({ tab.value = id }, shape = AppCorners.control) { Text(title) } } } }
        } else {
            item { TextButton({ tab.value = "overview" }, shape = AppCorners.control) { Text("返回目录") } }
        }
        when (tab.value) {
            "concepts" -> {
                item { OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("搜索名词") }, singleLine = true) }
                // A blank query matches every concept. Otherwise the trimmed query is matched
                // without case against the whole serialized row, so " Save " finds a row
                // containing "save" in any field.
                val matches = rows(content?.get("concepts")).filter { query.value.isBlank() || it.serialized().contains(query.value.trim(), ignoreCase = true) }
                // Concept ids are the lazy list keys, so they must be unique within matches.
                items(matches.size, key = { matches[it].text("id") }) { PortalTutorialItem(matches, conceptId)(this, it) }
                // Shown only after content has loaded, so an empty list during loading gives no
                // "not found" hint.
                if (content != null && matches.isEmpty()) item { PortalHint("没有找到相关名词。") }
            }
            "flow" -> item { Column { CreatorStep("1", "制作作品", "在电脑用 AI 制作工具完成作品。"); CreatorStep("2", "上传发布", "在电脑完成上传，审核结果同步到 APP。"); TextButton({ select(CreatorStudioSection.Works) }, shape = AppCorners.control) { Text("查看我的作品") } } }
            "cloud" -> item { cloudFeatureItem(content ?: JsonValue.Null, select) }
            "tools" -> item { Column { PortalHint("在电脑打开 AI 制作工具，复制任务后粘贴发送。"); TextButton({ select(CreatorStudioSection.Works) }, shape = AppCorners.control) { Text("查看我的作品") } } }
            "overview" -> item { TextButton({ select(CreatorStudioSection.Works) }, shape = AppCorners.control) { Text("查看我的作品") } }
            else -> {}
        }
        // A second return link at the end of each topic page.
        item { if (tab.value != "overview") TextButton({ tab.value = "overview" }, shape = AppCorners.control) { Text("返回目录") } }
    }
    // The detail opens when a concept id matches conceptId; dismissing it sets conceptId back to
    // "".
    val concept = rows(content?.get("concepts")).firstOrNull { it.text("id") == conceptId.value }
    if (concept != null) {
        CreatorDetail(concept.text("label"), { conceptId.value = "" }) {
            // Artwork is added only when the label contains "存档".
            if (concept.text("label").contains("存档")) CreatorArt(Res.drawable.creator_cloudsave_art, 150)
            Text(concept.text("title"), fontWeight = FontWeight.Bold)
            CreatorGameExample(concept.text("example"))
            PortalHint(concept.text("intro"))
            PortalDisclosure("作用与常见问题") { PortalHint(concept.text("body")) }
            // The copy-task button appears only for concepts with a non-blank checkTask.
            if (concept.text("checkTask").isNotBlank()) PortalCopyTask("复制 AI 检查任务", concept.text("checkTask"))
            val action = concept.get("action")
            // Routes are compared with query strings removed, so a target of "x?y" matches a
            // section whose route starts with "x?" or equals "x".
            val section = CreatorStudioSection.entries.firstOrNull { it.route.substringBefore('?') == action.text("to").substringBefore('?') }
            if (section != null) {
                // Closes the detail before switching sections, so it does not reopen on return.
                TextButton({ conceptId.value = ""; select(section) }, shape = AppCorners.control) { PortalActionLabel(action ?: JsonValue.Null)(this) }
            }
        }
    }
}

/**
 * Draws nothing for a blank example; otherwise a red callout with a left accent bar.
 */
@Composable
private fun CreatorGameExample(example: String) {
    if (example.isBlank()) return
    // IntrinsicSize.Min gives the row the text column's height, so the 3dp bar's fillMaxHeight
    // matches it.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).background(Color(0xFFFFF5F5))) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(Color(0xFFC62C3D)))
        Column(Modifier.padding(horizontal = 15.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text("在游戏里有什么用？", color = Color(0xFFB42332), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(example, color = Color(0xFFB42332), fontSize = 15.sp, lineHeight = 25.sp)
        }
    }
}
