/*
 * Holds all chat-screen state as StateFlows and drives a chat turn from user input to rendered
 * bubbles. The init coroutine obtains the AppRuntime, starts collectors for tool events and
 * pending interactions, prepares the default topic, model and first session, and only then sets
 * ready. send() launches a job that collects TurnEvents from the session, and onTurnEvent merges
 * them into the message list through appendTo and upsert. Structured tool events arrive separately
 * through onToolEvent. The runSeq counter lets stop() or a newer turn keep an older job's finally
 * block from clearing the running flag.
 */
package com.obrivex.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrivex.android.core.InteractionRequest
import com.obrivex.android.core.InteractionResolution
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.LlmMessage
import com.obrivex.android.core.Role
import com.obrivex.android.core.TurnEvent
import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.TopicItem
import com.obrivex.android.platform.BackgroundRunKeeper
import com.obrivex.android.platform.LlmModelInfo
import com.obrivex.android.platform.nowEpochMillis
import com.obrivex.android.runtime.AppRuntime
import com.obrivex.android.runtime.ChatSession
import com.obrivex.android.runtime.provideAppRuntime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.random.Random
import okio.Path.Companion.toPath

/** State holder for the chat screen. */
class ChatViewModel : ViewModel() {
    /**
     * Stays null until the init coroutine resolves it; every public method returns early while it
     * is null.
     */
    private var runtime: AppRuntime? = null
    private var session: ChatSession? = null
    /**
     * Job of the turn in flight; switchTopic, stop and onCleared cancel it.
     */
    private var currentJob: Job? = null
    /**
     * Incremented by each send and each stop; a turn's finally block compares its captured value
     * against it.
     */
    private var runSeq = 0

    private val _ready = MutableStateFlow(false)
    val ready = _ready.asStateFlow()

    private val _topics = MutableStateFlow<List<TopicItem>>(emptyList())
    val topics = _topics.asStateFlow()

    /**
     * Starts as "default" but is overwritten by ensureDefaultTopic with the first stored topic.
     */
    private val _currentTopicId = MutableStateFlow("default")
    val currentTopicId = _currentTopicId.asStateFlow()

    private val _messages = MutableStateFlow<List<UiMessage>>(emptyList())
    val messages = _messages.asStateFlow()

    private val _running = MutableStateFlow(false)
    val running = _running.asStateFlow()

    private val _modelName = MutableStateFlow("…")
    val modelName = _modelName.asStateFlow()

    private val _online = MutableStateFlow(false)
    val online = _online.asStateFlow()

    private val _pendingInteraction = MutableStateFlow<InteractionRequest?>(null)
    val pendingInteraction = _pendingInteraction.asStateFlow()

    private val _artifacts = MutableStateFlow<List<ArtifactUi>>(emptyList())
    val artifacts = _artifacts.asStateFlow()

    /**
     * artifact_open routes paths ending in ".md" to previewDoc and every other path here.
     */
    private val _previewPath = MutableStateFlow<String?>(null)
    val previewPath = _previewPath.asStateFlow()

    private val _previewDoc = MutableStateFlow<String?>(null)
    val previewDoc = _previewDoc.asStateFlow()

    /**
     * Each pair holds the absolute file path, which is shown in the user bubble, and the path
     * relative to the layout root, which is listed in the model hint.
     */
    private val _attachments = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val attachments = _attachments.asStateFlow()

    private val _models = MutableStateFlow<List<LlmModelInfo>>(emptyList())
    val models = _models.asStateFlow()

    private val _selectedModel = MutableStateFlow<String?>(null)
    val selectedModel = _selectedModel.asStateFlow()

    private val _deepMode = MutableStateFlow(false)
    val deepMode = _deepMode.asStateFlow()

    /**
     * Ids of the bubbles receiving streamed text; null means the next delta opens a new bubble.
     */
    private var streamAssistantId: String? = null
    private var streamThinkingId: String? = null

    init {
        viewModelScope.launch {
            val rt = provideAppRuntime()
            runtime = rt
            // Child coroutines, so both collectors keep running in viewModelScope after the rest
            // of init finishes.
            launch { rt.toolEvents.collect { (name, payload) -> onToolEvent(name, payload) } }
            launch { rt.interaction.pending.collect { _pendingInteraction.value = it } }
            ensureDefaultTopic(rt)
            refreshModel(rt)
            _selectedModel.value = rt.selectedModel
            // runtime is assigned above because switchTopic does nothing while it is null.
            switchTopic(_currentTopicId.value)
            // Set only after a session and the history of the current topic are in place.
            _ready.value = true
            // Load the model list for the picker when online.
            if (rt.isOnline()) loadModels()
        }
    }

    /**
     * The default topic is inserted at index 0 and persisted only when absent; the current topic
     * then becomes the first stored entry, which is not the default if another topic precedes it.
     */
    private fun ensureDefaultTopic(rt: AppRuntime) {
        val list = rt.topicStore.list().toMutableList()
        if (list.none { it.id == "default" }) {
            list.add(0, TopicItem("default", "默认话题", pinned = true, lastActive = nowEpochMillis()))
            rt.topicStore.save(list)
        }
        _topics.value = list
        _currentTopicId.value = list.firstOrNull()?.id ?: "default"
    }

    private fun refreshModel(rt: AppRuntime) {
        _modelName.value = rt.currentModelName()
        _online.value = rt.isOnline()
        // Keep the loop's context budget in sync with the selected model.
        val info = _models.value.firstOrNull { it.id == rt.selectedModel }
        // Falls back to 0 when the model list is empty or lacks the selected id, for example
        // before loadModels has completed.
        rt.contextWindowTokens = info?.contextLength ?: 0
    }

    // ---------- topics & history ----------

    fun switchTopic(topicId: String) {
        val rt = runtime ?: return
        // The cancelled job's finally still runs, and because runSeq is unchanged it clears the
        // running flag and reloads artifacts for the topic switched to here.
        currentJob?.cancel()
        _currentTopicId.value = topicId
        // A fresh session is built on every call; setModel, clearConversation and refreshAuthState
        // rely on this to rebuild it.
        session = rt.makeSession(topicId)
        _messages.value = historyToUi(rt.loadHistory(topicId))
        loadArtifacts(rt, topicId)
        _deepMode.value = rt.deepMode(topicId)
        _previewPath.value = null
    }

    private fun loadArtifacts(rt: AppRuntime, topicId: String) {
        _artifacts.value = rt.artifactStore.list(topicId).map {
            ArtifactUi(
                name = it.name,
                slug = it.slug,
                absolutePath = rt.layout.root.resolve(it.relativePath).toString(),
                relativePath = it.relativePath,
                summary = it.summary,
            )
        }
    }

    /** Render persisted history as bubbles (tool results folded in). */
    private fun historyToUi(history: List<LlmMessage>): List<UiMessage> {
        // Each tool call becomes a bubble with id "tool_<call id>", and a later Tool message fills
        // in that bubble's result. For example, an assistant call "a1" yields bubble tool_a1, and
        // a Tool message with toolCallId "a1" sets its toolResult; a Tool message with no matching
        // bubble is dropped.
        val out = mutableListOf<UiMessage>()
        // tool name lookup by call id
        val results = mutableMapOf<String, String>()
        for (m in history) {
            when (m.role) {
                // User messages with empty text produce no bubble.
                Role.User -> if (m.textContent.isNotEmpty())
                    out.add(UiMessage(newId(), UiRole.User, m.textContent))
                Role.Assistant -> {
                    // Reasoning is placed before the answer text so the bubble order matches the
                    // live stream.
                    m.reasoningContent?.takeIf { it.isNotBlank() }?.let {
                        out.add(UiMessage(newId(), UiRole.Thinking, it))
                    }
                    if (m.textContent.isNotBlank())
                        out.add(UiMessage(newId(), UiRole.Assistant, m.textContent))
                    m.toolCalls?.forEach { tc ->
                        results[tc.id] = tc.name
                        // History bubbles are marked Done before their result is found.
                        out.add(UiMessage(
                            id = "tool_${tc.id}", role = UiRole.Tool,
                            toolName = tc.name, toolStatus = ToolStatus.Done,
                            toolArgs = JsonValue.obj(tc.arguments).serialized(false),
                        ))
                    }
                }
                Role.Tool -> {
                    val idx = out.indexOfFirst { it.id == "tool_${m.toolCallId}" }
                    if (idx >= 0) out[idx] = out[idx].copy(
                        toolStatus = ToolStatus.Done, toolResult = m.textContent)
                }
                else -> {}
            }
        }
        return out
    }

    // ---------- sending a turn ----------

    fun send(text: String) {
        val rt = runtime ?: return
        val session = session ?: return
        val attach = _attachments.value
        val t = text.trim()
        // Example: "  " with no attachments is ignored, while "  " with one image goes ahead with
        // placeholder text; any call made while a turn runs is ignored.
        if ((t.isEmpty() && attach.isEmpty()) || _running.value) return
        val uid = newId()
        addMessage(UiMessage(uid, UiRole.User, t, images = attach.map { it.first }))
        // Paste the saved image paths so the model reads them with read_image.
        val hint = if (attach.isNotEmpty()) "用户随这条消息上传了 ${attach.size} 张图片，路径如下；请先用 read_image 逐张识别其内容，再结合用户的文字处理：\n" +
            attach.joinToString("\n") { "- ${it.second}" } else null
        // hint is null without attachments; otherwise it is a header line followed by one "-
        // relative path" line per image. It is passed to the session separately from the text.
        val send = t.ifEmpty { "(请看我上传的图片)" }
        // Cleared before the job starts so the same images are not attached to the next message.
        _attachments.value = emptyList()
        bumpTopicActivity()
        _running.value = true
        BackgroundRunKeeper.startChatRun()
        // Reset so the first delta of this turn opens new bubbles instead of extending the
        // previous turn's bubbles.
        streamAssistantId = null
        streamThinkingId = null
        // Captured so the finally block can tell whether this turn still owns the flags.
        val seq = ++runSeq

        // The finally block clears the running flag and releases the background keeper unless
        // stop() or a newer turn has taken over, and always reloads artifacts, whether the turn
        // ends normally, fails or is cancelled.
        currentJob = viewModelScope.launch {
            try {
                session.send(send, hint).collect { ev -> onTurnEvent(ev) }
            } catch (e: CancellationException) {
                // Rethrown so that a cancellation never shows up as an error bubble.
                throw e
            } catch (e: Exception) {
                // Uses the exception itself as text when it has no message.
                addMessage(UiMessage(newId(), UiRole.Error, "出错: ${e.message ?: e}"))
            } finally {
                // Example: a turn starts with seq 1 and stop() raises runSeq to 2, so this block
                // sees 1 ≠ 2 and leaves the flags to stop(); with no stop, seq 1 equals runSeq 1
                // and the flags are cleared here.
                if (seq == runSeq) {
                    _running.value = false
                    BackgroundRunKeeper.stopChatRun()
                }
                // Reads the current topic when the turn finishes, which may differ from the topic
                // the turn began in.
                loadArtifacts(rt, _currentTopicId.value)
            }
        }
    }

    private fun onTurnEvent(ev: TurnEvent) {
        when (ev) {
            is TurnEvent.ThinkingDelta -> {
                // The bubble is created lazily on the first delta, so a turn without reasoning
                // shows no empty Thinking bubble.
                val id = streamThinkingId ?: newId().also {
                    streamThinkingId = it
                    addMessage(UiMessage(it, UiRole.Thinking, ""))
                }
                appendTo(id, ev.text)
            }
            is TurnEvent.AssistantDelta -> {
                val id = streamAssistantId ?: newId().also {
                    streamAssistantId = it
                    addMessage(UiMessage(it, UiRole.Assistant, ""))
                }
                appendTo(id, ev.text)
            }
            is TurnEvent.ToolInputDelta -> { /* argument deltas are not rendered */ }
            is TurnEvent.ToolStart -> if (!ev.isGeneratingArgs) {
                // Events sent while arguments are still being generated are ignored; upsert keeps
                // an existing bubble, and clearing the stream ids makes text after the tool open a
                // new bubble below it.
                val id = "tool_${ev.id}"
                val args = ev.arguments?.let { a -> JsonValue.obj(a).serialized(false) }
                upsert(id) { (it ?: UiMessage(id, UiRole.Tool, toolName = ev.name)).copy(
                    toolName = ev.name, toolStatus = ToolStatus.Running, toolArgs = args) }
                streamAssistantId = null; streamThinkingId = null // split text segments
            }
            is TurnEvent.ToolResult -> {
                val id = "tool_${ev.id}"
                // Creates the bubble if no rendered ToolStart preceded the result.
                upsert(id) { (it ?: UiMessage(id, UiRole.Tool)).copy(
                    toolStatus = ToolStatus.Done, toolResult = ev.result, toolName = ev.name) }
            }
            is TurnEvent.Done -> { streamAssistantId = null; streamThinkingId = null }
            is TurnEvent.Error -> addMessage(UiMessage(newId(), UiRole.Error, ev.message))
        }
    }

    // ---------- structured tool events ----------

    private fun onToolEvent(name: String, p: Map<String, JsonValue>) {
        when (name) {
            "task_estimate" -> {
                // Missing numbers become 0; seconds are truncated, so 12.7 shows as 12.
                val lo = p["tokens_min"]?.intValue ?: 0; val hi = p["tokens_max"]?.intValue ?: 0
                val slo = p["seconds_min"]?.doubleValue ?: 0.0; val shi = p["seconds_max"]?.doubleValue ?: 0.0
                val sum = p["summary"]?.stringValue ?: ""
                addMessage(UiMessage(newId(), UiRole.Estimate,
                    "预算约 $lo–$hi tokens · 预计 ${slo.toInt()}–${shi.toInt()}s" +
                        (if (sum.isNotEmpty()) "\n$sum" else "")))
            }
            "todos_updated" -> {
                val todos = p["todos"]?.arrayValue?.map {
                    TodoUi(it["id"]?.intValue?.toInt() ?: 0, it["content"]?.stringValue ?: "",
                        it["status"]?.stringValue ?: "pending")
                } ?: emptyList()
                // Replace-in-place a single todos message.
                val existing = _messages.value.indexOfFirst { it.role == UiRole.Todos }
                if (existing >= 0) replaceAt(existing, _messages.value[existing].copy(todos = todos))
                else addMessage(UiMessage("todos", UiRole.Todos, todos = todos))
            }
            "artifact_open" -> {
                // return leaves onToolEvent entirely, so the event is ignored when it has no path.
                val path = p["path"]?.stringValue ?: return
                if (path.endsWith(".md", ignoreCase = true)) _previewDoc.value = path
                else _previewPath.value = path
            }
            "deliver" -> {
                // kind defaults to "app", and the default title depends on whether kind is "doc".
                val kind = p["kind"]?.stringValue ?: "app"
                val title = p["title"]?.stringValue ?: (if (kind == "doc") "文档" else "应用")
                val path = p["path"]?.stringValue ?: return
                addMessage(UiMessage(newId(), UiRole.Deliver, deliverKind = kind, deliverTitle = title, deliverPath = path))
            }
        }
    }

    fun openDoc(path: String) { _previewDoc.value = path }
    fun closeDoc() { _previewDoc.value = null }

    /** Add a pasted image: saved under outputs/_uploads of the current topic. */
    fun addAttachment(bytes: ByteArray, mime: String) {
        val rt = runtime ?: return
        if (bytes.isEmpty()) return
        // Any MIME type not listed is saved with a "jpg" extension.
        val ext = when (mime) {
            "image/png" -> "png"; "image/gif" -> "gif"; "image/webp" -> "webp"; else -> "jpg"
        }
        // Stored under the current topic's directory, with a name taken from the current epoch
        // milliseconds.
        val rel = "topics/${_currentTopicId.value}/outputs/_uploads/img_${nowEpochMillis()}.$ext"
        val dst = rt.layout.root.resolve(rel)
        // If the write fails, the attachment is dropped silently.
        if (runCatching { AtomicFile.writeBytes(bytes, dst) }.isFailure) return
        _attachments.value = _attachments.value + (dst.toString() to rel)
    }

    fun removeAttachment(absPath: String) {
        _attachments.value = _attachments.value.filterNot { it.first == absPath }
        // Failures when deleting the file are ignored; the entry is removed from the list either
        // way.
        runCatching { AtomicFile.delete(absPath.toPath()) }
    }

    /**
     * The flags are cleared at once rather than waiting for the job's finally block, which then
     * leaves them alone.
     */
    fun stop() {
        // Bumping runSeq first is what makes the cancelled job's finally block skip the flag
        // reset.
        runSeq++
        currentJob?.cancel()
        // The session is told to stop in addition to the coroutine being cancelled.
        session?.markStopping()
        _running.value = false
        BackgroundRunKeeper.stopChatRun()
    }

    fun openPreview(path: String) { _previewPath.value = path }
    fun closePreview() { _previewPath.value = null }

    fun resolveInteraction(res: InteractionResolution) {
        // Does nothing before the runtime exists.
        runtime?.interaction?.resolve(res)
    }

    fun dismissInteraction() {}

    // ---------- topic management ----------

    fun createTopic(title: String) {
        val rt = runtime ?: return
        val id = "t_${nowEpochMillis()}"
        val list = _topics.value.toMutableList().apply {
            // A blank title gets a default name, and the new topic is appended at the end of the
            // list.
            add(TopicItem(id, title.ifBlank { "新话题" }, pinned = false, lastActive = nowEpochMillis()))
        }
        rt.topicStore.save(list)
        _topics.value = list
        switchTopic(id)
    }

    fun deleteTopic(topicId: String) {
        val rt = runtime ?: return
        // The default topic can never be deleted.
        if (topicId == "default") return
        val list = _topics.value.filterNot { it.id == topicId }
        rt.topicStore.save(list)
        _topics.value = list
        // The topic's directory is removed after the shortened list has been saved.
        AtomicFile.deleteRecursively(rt.layout.topicDir(topicId))
        // Falls back to the first remaining topic, or to "default" when none remain.
        if (_currentTopicId.value == topicId) switchTopic(list.firstOrNull()?.id ?: "default")
    }

    fun clearConversation() {
        val rt = runtime ?: return
        val tid = _currentTopicId.value
        rt.historyStore.clear(tid)
        // Reloading through switchTopic yields an empty bubble list and a fresh session.
        switchTopic(tid)
    }

    fun refreshAuthState() {
        val rt = runtime ?: return
        // loadModels suspends, so the model and session resync below run only after the list has
        // arrived.
        viewModelScope.launch {
            // Re-fetch the model list, then resync the selected model and session.
            if (rt.isOnline()) loadModels()
            refreshModel(rt)
            _selectedModel.value = rt.selectedModel
            switchTopic(_currentTopicId.value)
        }
    }

    // ---------- models ----------

    /** Fetch the model list and keep the selected model if still available. */
    suspend fun loadModels() {
        val rt = runtime ?: return
        if (!rt.isOnline()) return
        // A failed fetch or an empty list leaves the existing list and selection untouched.
        val list = runCatching { rt.api.fetchModelsV1() }.getOrNull() ?: return
        if (list.isEmpty()) return
        _models.value = list
        // Keep the persisted choice only if the list still offers it.
        val sel = rt.selectedModel?.takeIf { id -> list.any { it.id == id } } ?: list.first().id
        rt.setSelectedModel(sel)
        _selectedModel.value = sel
        // Runs after _models is updated so the context budget can find the new model's entry.
        refreshModel(rt)
    }

    fun ensureModels() {
        val rt = runtime ?: return
        // Fetches only when online and no list is loaded yet.
        if (rt.isOnline() && _models.value.isEmpty()) viewModelScope.launch { loadModels() }
    }

    fun setModel(model: String) {
        val rt = runtime ?: return
        // The id is not checked against the list; an unknown id gives a context budget of 0.
        rt.setSelectedModel(model)
        _selectedModel.value = model
        // Resync the context budget and rebuild the session for the new model.
        refreshModel(rt)
        switchTopic(_currentTopicId.value)
    }

    fun toggleDeepMode(on: Boolean) {
        val rt = runtime ?: return
        // Stored per topic; switchTopic later reads it back into _deepMode.
        rt.setDeepMode(_currentTopicId.value, on)
        _deepMode.value = on
    }

    /**
     * Returns a fixed fallback until the runtime is ready.
     */
    fun appVersion(): String = runtime?.appVersion ?: "1.0.0"

    // ---------- helpers ----------

    private fun newId(): String = "id_${nowEpochMillis()}_${Random.nextInt(1_000_000)}"

    /**
     * Each helper builds a new list so the StateFlow emits.
     */
    private fun addMessage(m: UiMessage) { _messages.value = _messages.value + m }

    private fun replaceAt(idx: Int, m: UiMessage) {
        val l = _messages.value.toMutableList(); l[idx] = m; _messages.value = l
    }

    private fun appendTo(id: String, delta: String) {
        val l = _messages.value.toMutableList()
        val i = l.indexOfFirst { it.id == id }
        // Deltas for an id that is no longer in the list are discarded.
        if (i >= 0) { l[i] = l[i].copy(text = l[i].text + delta); _messages.value = l }
    }

    private fun upsert(id: String, transform: (UiMessage?) -> UiMessage) {
        val l = _messages.value.toMutableList()
        val i = l.indexOfFirst { it.id == id }
        // A missing id is appended at the end of the list.
        if (i >= 0) l[i] = transform(l[i]) else l.add(transform(null))
        _messages.value = l
    }

    private fun bumpTopicActivity() {
        val rt = runtime ?: return
        val tid = _currentTopicId.value
        // Only the current topic's lastActive changes, and the result is persisted.
        val list = _topics.value.map {
            if (it.id == tid) it.copy(lastActive = nowEpochMillis()) else it
        }
        rt.topicStore.save(list)
        _topics.value = list
    }

    override fun onCleared() {
        // Unlike send's finally block, this releases the background keeper without checking
        // runSeq.
        currentJob?.cancel()
        session?.markStopping()
        BackgroundRunKeeper.stopChatRun()
        super.onCleared()
    }
}
