/*
 * Decides whether each tool call may run, using the permission mode and path rules, and remembers
 * the user's one-time answers. A call goes through evaluate and then assess. If assess neither
 * allows the call nor flatly denies it, the call's fingerprint is looked up in the approved and
 * denied sets, and the user is asked only when neither set holds it. Each answer goes into one set
 * and out of the other, and every change rewrites the cache file, which is read back at
 * construction along with the saved mode.
 */
package com.obrivex.android.permissions

import com.obrivex.android.core.InteractionKind
import com.obrivex.android.core.InteractionOption
import com.obrivex.android.core.InteractionRequest
import com.obrivex.android.core.InteractionRequesting
import com.obrivex.android.core.InteractionResolution
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.ToolCall
import com.obrivex.android.core.ToolDefinition
import com.obrivex.android.core.ToolGate
import com.obrivex.android.core.ToolGateDecision
import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.WorkspaceLayout
import okio.Path

/**
 * Permission Guard:
 *   - auto          : everything is allowed.
 *   - plan          : write/register/generate tools are hidden and denied.
 *   - askBeforeEdit : WRITE_TOOLS outside `topics/.../outputs/` need confirmation.
 * Paths hitting sensitive names or parts are denied unless the mode is auto.
 *
 * Approve/deny answers are persisted and each is consumed by the next identical call.
 */
class PermissionManager(
    private val layout: WorkspaceLayout,
    private val interaction: InteractionRequesting,
    private var mode: PermissionMode = PermissionMode.askBeforeEdit,
) : ToolGate {

    /**
     * Fingerprints the user allowed, each letting one later identical call through before it is
     * removed; a linked set keeps insertion order, so the saved array lists answers in the order
     * they were given.
     */
    private val approvedOnce = LinkedHashSet<String>()   // fingerprints
    private val deniedOnce = LinkedHashSet<String>()

    /**
     * Runs after both sets exist because loadCache fills them, and it may replace the
     * constructor's mode with the saved one.
     */
    init { loadCache() }

    /**
     * A getter with no backing field, so reading it from the init block placed above it is fine.
     */
    private val cacheFile: Path get() = layout.permissionsDir.resolve("cache.json")

    override suspend fun filterDefinitions(defs: List<ToolDefinition>): List<ToolDefinition> =
        if (mode == PermissionMode.plan) defs.filterNot { it.name in WRITE_TOOLS } else defs

    /**
     * Stored answers are looked up only for calls that need approval, so calls that are allowed
     * outright or flatly denied never use one up.
     */
    override suspend fun evaluate(call: ToolCall): ToolGateDecision {
        val assessment = assess(call)
        if (assessment.allow) return ToolGateDecision.allowed
        if (!assessment.needsApproval) return ToolGateDecision.denied(assessment.reason)

        val key = fingerprint(call)
        // Removing the entry makes a stored answer cover a single repeat of the exact call, and
        // saving at once keeps the file in step with the sets.
        if (approvedOnce.remove(key)) { saveCache(); return ToolGateDecision.allowed }
        if (deniedOnce.remove(key)) { saveCache(); return ToolGateDecision.denied(assessment.reason) }

        // Pick & confirm.
        val request = InteractionRequest(
            id = "perm_${call.id}",
            kind = InteractionKind.permission,
            title = "",
            prompt = buildString {
                appendLine("# Permission Guard")
                appendLine()
                appendLine("- tool: `${call.name}`")
                appendLine("- reason: ${assessment.reason}")
                appendLine()
                append("是否允许本次操作？")
            },
            options = listOf(
                InteractionOption("allow", ""),
                InteractionOption("deny", ""),
            ),
            meta = mapOf(
                "tool" to JsonValue.str(call.name),
                "arguments" to JsonValue.obj(call.arguments),
            ),
        )
        val resolution: InteractionResolution = interaction.request(request)
        // Only an approval whose choice is not deny counts as consent, so a dismissed or unclear
        // answer ends as a refusal.
        return if (resolution.approved && resolution.choiceId != "deny") {
            // The approval is stored as well as returned, so the next identical call goes through
            // without a prompt and uses the entry up.
            approvedOnce += key; deniedOnce -= key; saveCache(); ToolGateDecision.allowed
        } else {
            deniedOnce += key; approvedOnce -= key; saveCache()
            ToolGateDecision.denied("用户拒绝了该操作")
        }
    }

    // ── Core assess logic ────────────────────────────────────────────────

    private fun assess(call: ToolCall): PermissionDecision {
        if (mode == PermissionMode.auto) return PermissionDecision(allow = true)

        if (mode == PermissionMode.plan && call.name in WRITE_TOOLS) {
            return PermissionDecision(false, reason = "当前处于规划模式，禁止写入/登记/生成产物。")
        }

        // The sensitive-path check comes before the write-tool test, so outside auto mode even
        // tools that only read are denied on such paths.
        val path = pathArg(call.arguments)
        if (path != null && isSensitivePath(path)) {
            return PermissionDecision(false, reason = "$path` 命中敏感目录/文件名，已拒绝。")
        }
        if (call.name !in WRITE_TOOLS) return PermissionDecision(allow = true)

        if (path != null && isSafeOutputPath(path)) return PermissionDecision(allow = true)

        return PermissionDecision(
            allow = false,
            needsApproval = true,
            reason = "${call.name}${path ?: ""}",
        )
    }

    /**
     * Takes the first of path, source_path, then name that yields a string value.
     */
    private fun pathArg(args: Map<String, JsonValue>): String? =
        (args["path"]?.stringValue ?: args["source_path"]?.stringValue ?: args["name"]?.stringValue)

    /**
     * The check is case-sensitive, unlike isSensitivePath, so Topics/a/outputs/x needs approval;
     * any ".." anywhere, even inside a file name, rejects the path.
     */
    private fun isSafeOutputPath(path: String): Boolean {
        var p = path.replace('\\', '/').trimStart(*charArrayOf())
        if (!p.startsWith("topics/")) return false
        if (!p.contains("/outputs/")) return false
        if (p.contains("..")) return false
        return true
    }

    private fun isSensitivePath(path: String): Boolean {
        // Backslashes become slashes and case is folded, so C:\Keys\ID_RSA ends with /id_rsa and
        // matches.
        var p = path.replace('\\', '/').lowercase()
        if (p.contains("..")) return true
        for (name in SENSITIVE_NAMES) {
            if (p.endsWith("/$name") || p == name) return true
        }
        for (part in SENSITIVE_PARTS) {
            // Only whole segments match, so a/private/x is sensitive but a/privately/x is not.
            if (p.split('/').any { it.isNotEmpty() && it == part }) return true
        }
        return false
    }

    /**
     * Keys are serialized in sorted order, so the same arguments given in any order produce the
     * same fingerprint.
     */
    private fun fingerprint(call: ToolCall): String = "${call.name}:${JsonValue.obj(call.arguments).serialized(sorted = true)}"

    // ── Cache persistence ─────────────────────────────────────────────────

    private fun loadCache() {
        // If the read returns null or the parse fails, both sets stay empty and the mode stays as
        // given.
        val text = AtomicFile.readString(cacheFile) ?: return
        val root = JsonValue.parseLenient(text) ?: return
        approvedOnce.addAll(root["approved"]?.arrayValue?.mapNotNull { it.stringValue } ?: emptyList())
        deniedOnce.addAll(root["denied"]?.arrayValue?.mapNotNull { it.stringValue } ?: emptyList())
        // An unknown mode name makes valueOf throw; runCatching swallows the error and the current
        // mode is kept.
        root["mode"]?.stringValue?.let { name ->
            runCatching { mode = PermissionMode.valueOf(name) }
        }
    }

    private fun saveCache() {
        val approved = JsonValue.arr(approvedOnce.map { JsonValue.str(it) })
        val denied = JsonValue.arr(deniedOnce.map { JsonValue.str(it) })
        val root = JsonValue.obj(mapOf(
            "approved" to approved,
            "denied" to denied,
            "mode" to JsonValue.str(mode.name),
        ))
        // Every save rewrites the whole state in one atomic write.
        AtomicFile.writeString(root.serialized(sorted = false), cacheFile)
    }

    companion object {
        /**
         * Tool names treated as writes: they are hidden and denied in plan mode, and in
         * askBeforeEdit they need approval outside topics/.../outputs/.
         */
        private val WRITE_TOOLS = setOf(
            "write_file", "edit_file", "save_to_outputs", "register_artifact",
            "deliver_doc", "deliver_app", "art_designer",
        )
        private val SENSITIVE_PARTS = setOf("", ".ssh", "", "private", "credentials", "secrets")
        private val SENSITIVE_NAMES = setOf(".env", "id_rsa", "", "credentials.json", "secrets.json")
    }
}
