/*
 * Holds a creator's AI draft choices and turns them, with a JSON content document, into copyable
 * task text. CreatorAiDraft round-trips through json() and restore(), and restore limits stored
 * values to known sets. rememberCreatorAiDraft ties its state to the account id from
 * LocalCreatorAccountId. Each task builder picks a template by a key built from draft or release
 * flags, then fills placeholders through creatorFillTask. creatorSelectionSnapshot returns text
 * only after the exact generated feature task has been recorded in copiedTask.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The defaults for kind and tierId are the same values restore() falls back to when a stored value
 * is not in its allowed set.
 */
data class CreatorAiDraft(
    val kind: String = "existing",
    val idea: String = "",
    val selected: List<String> = emptyList(),
    val tierId: String = "standard",
    val highFrequency: Boolean = false,
    val copiedTask: String = ""
) {
    /**
     * A blank task never counts as copied, so the empty default copiedTask can't match an empty
     * generated task.
     */
    fun hasCopied(task: String): Boolean = task.isNotBlank() && copiedTask == task

    fun json(): JsonValue = JsonValue.obj(
        mapOf(
            "kind" to JsonValue.str(kind),
            "idea" to JsonValue.str(idea),
            "selected" to JsonValue.arr(selected.map { JsonValue.str(it) }),
            "tierId" to JsonValue.str(tierId),
            "highFrequency" to JsonValue.bool(highFrequency),
            "copiedTask" to JsonValue.str(copiedTask)
        )
    )

    companion object {
        // Unknown kind or tier ids fall back to the defaults, and idea is cut to 2,000 characters.
        // Selected keeps only the five known feature ids, in stored order, with duplicates
        // removed. highFrequency is true only for a stored boolean true.
        fun restore(value: JsonValue?): CreatorAiDraft {
            val persistedKind = value.text("kind")
            return CreatorAiDraft(
                kind = persistedKind.takeIf { it in setOf("existing", "new") } ?: "existing",
                idea = value.text("idea").take(2_000),
                selected = value?.get("selected")?.arrayValue.orEmpty()
                    .mapNotNull { it.stringValue }
                    .filter { it in setOf("save", "ranking", "fair", "room", "live") }
                    .distinct(),
                tierId = value.text("tierId").takeIf {
                    it in setOf("standard", "competitive", "authoritative", "world")
                } ?: "standard",
                highFrequency = value?.get("highFrequency")?.boolValue == true,
                copiedTask = value.text("copiedTask")
            )
        }
    }
}

/**
 * Until a provider supplies an id, the account id is the empty string.
 */
val LocalCreatorAccountId = staticCompositionLocalOf { "" }

@Composable
internal fun rememberCreatorAiDraft(): CreatorAiDraftState {
  val accountId = LocalCreatorAccountId.current
  // A new account id builds a fresh store and state, while recompositions under the same id reuse
  // the remembered one.
  return remember(accountId) {
    CreatorAiDraftState(CreatorAiDraftStore(accountId))
  }
}

/**
 * Replacement runs in a single pass, so inserted text is never rescanned. The quoted tokens match
 * their surrounding quotes too, so a serialized JSON string such as "hi" replaces "__IDEA__"
 * whole. Tokens missing from values stay as they are.
 */
internal fun creatorFillTask(template: String, values: Map<String, String>): String =
  Regex("\"__IDEA__\"|\"__SELECTION__\"|__TASKS__|__WORK_ID__|__WORK_CONTEXT__|__WORK_BASELINE__|__SELECTION_BLOCK__")
    .replace(template) { match -> values[match.value] ?: match.value }

internal fun creatorFeatureTask(
  content: JsonValue?,
  draft: CreatorAiDraft,
  publishing: Boolean = false,
  targetPrefix: String = "",
): Pair<String, String> {
  if (content == null) return "" to ""
  // Features keep the order they have in the content, not the order in which they were selected.
  val selected = content["features"].rows().filter { it.text("id") in draft.selected }
  val tasks = selected.joinToString("\n\n") { feature ->
    if (feature.text("id") == "live") {
      content["liveTasks"].text(
        draft.tierId + if (draft.highFrequency && draft.tierId in setOf("authoritative", "world")) "Fast" else "",
      )
    } else {
      feature.text("task")
    }
  }
  // For example, kind "new" with a blank idea and no features gives "newDefaultEmpty", and
  // publishing with an idea and features gives "publishingSelected".
  val templateId = (if (publishing) "publishing" else draft.kind) +
    (if (draft.idea.isBlank()) "Default" else "") +
    (if (selected.isEmpty()) "Empty" else "Selected")
  val task = creatorFillTask(
    content["creation"].text(templateId),
    mapOf(
      "__TASKS__" to tasks,
      "\"__IDEA__\"" to JsonValue.str(draft.idea.trim()).serialized(),
    ),
  )
  val title = when {
    publishing -> "复制联机适配与打包任务"
    draft.kind == "new" -> "复制制作任务"
    else -> "复制改造任务"
  }
  // A blank targetPrefix or task is dropped, so no stray blank lines lead the result.
  return title to listOf(targetPrefix, task).filter(String::isNotBlank).joinToString("\n\n")
}

internal fun creatorAdviceTask(
  content: JsonValue?,
  kind: String,
  idea: String,
): String =
  if (idea.isBlank()) {
    content?.get("adviceDefaults").text(kind)
  } else {
    creatorFillTask(
      content?.get("advice").text(kind),
      mapOf("\"__IDEA__\"" to JsonValue.str(idea.trim()).serialized()),
    )
  }

internal fun creatorSelectionSnapshot(
  content: JsonValue?,
  draft: CreatorAiDraft,
  targetPrefix: String = "",
): String {
  // Either variant counts as copied: the plain feature task, or the publishing task built with the
  // same targetPrefix. Otherwise the snapshot is empty.
  val copied = content
    ?.takeIf { draft.hasCopied(creatorFeatureTask(it, draft).second) ||
      draft.hasCopied(creatorFeatureTask(it, draft, publishing = true, targetPrefix = targetPrefix).second) }
    ?: return ""
  val liveChecked = "live" in draft.selected
  val selected = JsonValue.obj(mapOf(
    "requirements" to JsonValue.str(draft.idea.trim()),
    "features" to JsonValue.arr(
      copied["features"].rows()
        .filter { feature -> feature.text("id") in draft.selected }
        .map { feature -> JsonValue.str(feature.text("title")) },
    ),
    "liveTier" to if (liveChecked) {
      JsonValue.str(copied["tiers"].rows()
        .firstOrNull { tier -> tier.text("id") == draft.tierId }.text("title"))
    } else {
      JsonValue.Null
    },
    "highFrequency" to JsonValue.bool(
      liveChecked &&
        (draft.tierId == "competitive" ||
          (draft.tierId in setOf("authoritative", "world") && draft.highFrequency)),
    ),
  ))
  return selected.serialized()
}

/**
 * A missing versionName becomes JSON null rather than an empty string.
 */
internal fun creatorWorkContext(work: JsonValue?): String = JsonValue.obj(mapOf(
  "id" to JsonValue.str(work.text("id")),
  "name" to JsonValue.str(work.text("name")),
  "currentVersion" to (work?.get("versionName") ?: JsonValue.Null),
)).serialized()

internal fun creatorTargetTask(
  content: JsonValue?,
  update: Boolean,
  work: JsonValue? = null,
): String {
  // An update with no work id yields no task.
  if (content == null || (update && work.text("id").isBlank())) return ""
  return creatorFillTask(
    content["targets"].text(if (update) "update" else "new"),
    mapOf(
      "__WORK_CONTEXT__" to creatorWorkContext(work),
      "__WORK_BASELINE__" to creatorWorkBaseline(work),
    ),
  )
}

internal fun creatorReleaseTask(
  content: JsonValue?,
  single: Boolean,
  update: Boolean,
  work: JsonValue? = null,
  selection: String = "",
): String {
  if (content == null || (update && work.text("id").isBlank())) return ""
  // The leading blank line separates the block from the text before its placeholder. With no
  // selection the placeholder is simply removed.
  val block = if (selection.isBlank()) "" else "\n\n" + creatorFillTask(
    content.text("selectionTemplate"),
    mapOf("\"__SELECTION__\"" to JsonValue.str(selection).serialized()),
  )
  return creatorFillTask(
    content["releaseChoices"].text((if (single) "single" else "cloud") + if (update) "Update" else "New"),
    mapOf(
      "__WORK_ID__" to work.text("id").portalEncoded(),
      "__WORK_CONTEXT__" to creatorWorkContext(work),
      "__WORK_BASELINE__" to creatorWorkBaseline(work),
      "__SELECTION_BLOCK__" to block,
    ),
  )
}

internal fun creatorWorkBaseline(work: JsonValue?): String = JsonValue.obj(mapOf(
  "mode" to (work?.get("currentMode") ?: JsonValue.Null),
  "capabilities" to (work?.get("currentCapabilities") ?: JsonValue.Null),
)).serialized()

internal fun creatorReleaseFlow(
  content: JsonValue?,
  mode: String,
  updateType: String,
  work: JsonValue?,
  selection: String = "",
): String {
  // Any updateType other than "new" needs a work id. The template key is mode and updateType
  // joined as given, so their casing must match the content keys.
  if (content == null || (updateType != "new" && work.text("id").isBlank())) return ""
  val block = if (selection.isBlank()) "" else "\n\n" + creatorFillTask(
    content.text("selectionTemplate"),
    mapOf("\"__SELECTION__\"" to JsonValue.str(selection).serialized()),
  )
  return creatorFillTask(
    content["releaseFlows"].text(mode + updateType),
    mapOf(
      "__WORK_ID__" to work.text("id").portalEncoded(),
      "__WORK_CONTEXT__" to creatorWorkContext(work),
      "__WORK_BASELINE__" to creatorWorkBaseline(work),
      "__SELECTION_BLOCK__" to block,
    ),
  )
}
