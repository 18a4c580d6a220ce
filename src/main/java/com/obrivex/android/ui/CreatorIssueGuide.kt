/*
 * Turns a JSON issue guide into Compose UI. The JsonValue overload reads the title, reason and
 * choices, rewrites certain hint phrases, and resolves each step's action and label strings into
 * CreatorIssueAction values through the supplied callback. It then passes plain strings and
 * CreatorIssueChoice values to the String overload, which lays out a header with a help icon and
 * one PortalCard per choice. CreatorIssueHelp is the shared help button, and each instance keeps
 * its own dialog visibility state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.core.JsonValue

@Composable
fun CreatorIssueGuide(
    guide: JsonValue,
    action: (String, String) -> CreatorIssueAction,
) {
    val title = guide.text("title")
    val rawReason = guide.text("reason")
    // Rewrite desktop-web hints so they point the user to the desktop creator client
    val reason = rawReason.replace("右下角反馈入口", "电脑创作者端的反馈入口")
        .replace("并在新标签打开", "并在电脑浏览器打开")
    // The steps array of each choice is split. The first row supplies text and action, and the
    // remaining rows become extraSteps, so a choice whose steps array has three rows yields one
    // main step plus two extra pairs.
    val choices = guide.get("choices").rows().map { choice ->
        val firstStep = choice.get("steps").rows().firstOrNull()
        // The help action is built only when get returns a non-null value for helpAction;
        // otherwise helpAction stays null.
        val helpSource = choice.get("helpAction")
        CreatorIssueChoice(
            title = choice.text("title"),
            text = firstStep.text("text").replace("右下角反馈入口", "电脑创作者端的反馈入口")
                .replace("并在新标签打开", "并在电脑浏览器打开"),
            action = action(firstStep.text("action"), firstStep.text("label")),
            help = choice.text("help").replace("右下角反馈入口", "电脑创作者端的反馈入口")
                .replace("并在新标签打开", "并在电脑浏览器打开"),
            helpAction = helpSource?.let { action(it.text("action"), it.text("label")) },
            destructive = choice.flag("destructive"),
            extraSteps = choice.get("steps").rows().drop(1).map {
                it.text("text").replace("右下角反馈入口", "电脑创作者端的反馈入口")
                    .replace("并在新标签打开", "并在电脑浏览器打开") to action(it.text("action"), it.text("label"))
            },
        )
    }
    // Overload resolution picks the String and List variant by its parameter types, so this call
    // renders rather than recursing.
    CreatorIssueGuide(title, reason, choices)
}

@Composable
fun CreatorIssueHelp(
    title: String,
    reason: String,
    action: CreatorIssueAction? = null,
) {
    // Keying remember on title and reason resets the dialog to hidden whenever either value
    // changes.
    var showing by remember(title, reason) { mutableStateOf(false) }
    IconButton(
        onClick = { showing = true },
    ) {
        Icon(Icons.Default.HelpOutline, contentDescription = "$title：查看说明")
    }
    if (showing) {
        AlertDialog(
            onDismissRequest = { showing = false },
            confirmButton = {
                TextButton(onClick = { showing = false }) {
                    Text("知道了")
                }
            },
            title = { Text(title) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // The enclosing Column caps the dialog body at 380 dp and scrolls, so long
                    // reasons stay inside the dialog.
                    Text(reason)
                    if (action != null) {
                        // The dialog is hidden before the action runs, so an action that navigates
                        // or changes state does not leave it open.
                        TextButton(
                            onClick = {
                                showing = false
                                action.run.invoke()
                            },
                            enabled = action.enabled,
                        ) {
                            Text(action.label)
                        }
                    }
                }
            },
        )
    }
}

@Composable
fun CreatorIssueGuide(
    title: String,
    reason: String,
    choices: List<CreatorIssueChoice>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
            )
            // The header help shows only the reason text and no action button, because no action
            // argument is passed.
            CreatorIssueHelp(title = "问题原因", reason = reason)
        }
        choices.forEach { choice ->
            PortalCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = choice.title,
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Medium,
                    )
                    // The help icon appears only for non-blank help text, so blank help also hides
                    // any helpAction.
                    if (choice.help.isNotBlank()) {
                        CreatorIssueHelp(
                            title = choice.title,
                            reason = choice.help,
                            action = choice.helpAction,
                        )
                    }
                }
                (listOf(choice.text to choice.action) + choice.extraSteps).forEachIndexed { index, (stepText, action) ->
                    val displayText = if (choice.extraSteps.isEmpty()) {
                        // Steps are numbered only when there are extra steps. A lone step shows
                        // bare text, while a main step plus two extras shows "1. a", "2. b", "3.
                        // c".
                        stepText
                    } else {
                        "${index + 1}. $stepText"
                    }
                    PortalHint(displayText)
                    // A step without an action shows only its hint text.
                    if (action != null) {
                        // When destructive is set, every step button of the choice uses the error
                        // color instead of primary.
                        TextButton(
                            onClick = action.run,
                            enabled = action.enabled,
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = if (choice.destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                            ),
                        ) {
                            Text(action.label)
                        }
                    }
                }
            }
        }
    }
}
