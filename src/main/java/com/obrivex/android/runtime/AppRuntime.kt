/*
 * Assembles the app's runtime from a workspace layout and a key-value store: stores for topics,
 * history and artifacts, platform config, auth, gateway client and API, a permission manager, and
 * a tool registry. initialize() has to run before sessions are made, because it creates the
 * workspace, extracts builtin skills, installs the context builder's memory and mode providers,
 * hooks the artifact observer and registers the tools. makeSession then picks a provider by login
 * state and wires a ChatTurnLoop over the registry. Tool events pass through one sink into a
 * shared flow that the UI collects. Per-topic state such as deep mode, memory and history lives in
 * files under the layout, while UI settings and the selected model live in the store.
 */
package com.obrivex.android.runtime

import com.obrivex.android.core.ChatRequest
import com.obrivex.android.core.EventSink
import com.obrivex.android.core.JsonValue
import com.obrivex.android.core.LlmMessage
import com.obrivex.android.core.ModelProvider
import com.obrivex.android.permissions.PermissionManager
import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.FsPaths
import com.obrivex.android.persistence.HistoryStore
import com.obrivex.android.persistence.TopicStore
import com.obrivex.android.persistence.WorkspaceLayout
import com.obrivex.android.platform.AuthStore
import com.obrivex.android.platform.CarrierLoginAttempts
import com.obrivex.android.platform.GatewayClient
import com.obrivex.android.platform.KeyValueStore
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.PlatformConfig
import com.obrivex.android.platform.loadPlatformConfig
import com.obrivex.android.platform.nowEpochMillis
import com.obrivex.android.provider.EchoProvider
import com.obrivex.android.provider.OpenAiCompatProvider
import com.obrivex.android.provider.ProviderConfig
import com.obrivex.android.tools.ArtifactObserver
import com.obrivex.android.tools.ArtifactRecord
import com.obrivex.android.tools.ArtifactStore
import com.obrivex.android.tools.AskUserTool
import com.obrivex.android.tools.DeliverAppTool
import com.obrivex.android.tools.DeliverDocTool
import com.obrivex.android.tools.EditFileTool
import com.obrivex.android.tools.GlobTool
import com.obrivex.android.tools.GrepTool
import com.obrivex.android.tools.LoadSkillTool
import com.obrivex.android.tools.ProposePlanTool
import com.obrivex.android.tools.ReadFileTool
import com.obrivex.android.tools.RegisterArtifactTool
import com.obrivex.android.tools.RememberGloballyTool
import com.obrivex.android.tools.ReportTaskEstimateTool
import com.obrivex.android.tools.SaveToOutputsTool
import com.obrivex.android.tools.ToolExecutorAdapter
import com.obrivex.android.tools.ToolRegistry
import com.obrivex.android.tools.UpdateTodosTool
import com.obrivex.android.tools.WebFetchTool
import com.obrivex.android.tools.WriteFileTool
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 运行时容器：把工作区、键值存储、平台网关/API、上下文构建与工具注册装配在一起，
 * UI 只面对它。
 *
 * [resolveProvider]：登录后返回平台 OpenAI 兼容 Provider，否则回 EchoProvider。
 */
class AppRuntime(
    val layout: WorkspaceLayout,
    /** 键值存储：UI 设置、所选模型等持久化读写此处。 */
    private val store: KeyValueStore,
    /** 设备标识，用于加载平台配置。 */
    deviceTag: String,
) {
    /** 上下文窗口大小（token），由外部设置，未设置时为 0。 */
    @Volatile var contextWindowTokens: Int = 0

    val topicStore: TopicStore = TopicStore(layout)
    val historyStore: HistoryStore = HistoryStore(layout)
    val artifactStore: ArtifactStore = ArtifactStore(layout)
    /** 交互桥：给权限管理当交互入口，并给阻塞工具（ask_user / propose_plan）当执行体。 */
    val interaction: InteractionBridge = InteractionBridge()
    /**
     * The same InteractionBridge is handed to AskUserTool and ProposePlanTool, so permission
     * prompts and blocking tools go through one interaction entry point.
     */
    private val permissions: PermissionManager = PermissionManager(layout, interaction)

    /**
     * Property initializers run top to bottom, and authStore, carrierLoginAttempts, gw and api all
     * read config, so it must stay declared before them.
     */
    val config: PlatformConfig = loadPlatformConfig(store, deviceTag)
    val authStore: AuthStore = AuthStore(store, config.gw)
    internal val carrierLoginAttempts: CarrierLoginAttempts = CarrierLoginAttempts(store, config.gw)
    val gw: GatewayClient = GatewayClient(config)
    val api = PlatformApi(config, gw, authStore)

    // 事件边界：sink 收到的 (type, payload) 转发到 shared flow，供 UI 订阅。
    // buffer 防 emit 快于消费时丢事件。
    private val _events = MutableSharedFlow<Pair<String, Map<String, JsonValue>>>(extraBufferCapacity = 128)
    val toolEvents: SharedFlow<Pair<String, Map<String, JsonValue>>> = _events.asSharedFlow()
    /**
     * tryEmit never suspends and its result is ignored. Events emitted while nothing is collecting
     * are not replayed, and once 128 events wait ahead of a slow collector, further events are not
     * delivered.
     */
    private val sink = EventSink { type, payload -> _events.tryEmit(type to payload) }
    private val registry = ToolRegistry()
    private val fs = FsPaths(layout.root)
    private val contextBuilder = ContextBuilder(layout)
    val appVersion: String = "1.1.0"

    // 当前模型 = 用户在 UI 选的 model id，持久化在 "selected_model"。
    @Volatile var selectedModel: String? = store.getString("selected_model")
        private set

    /**
     * The field is updated before persisting. resolveProvider and baseRequest read it only when a
     * session is made, so existing sessions keep the model they started with.
     */
    fun setSelectedModel(model: String) {
        selectedModel = model
        store.putString("selected_model", model)
    }

    /**
     * 通用 UI 设置键值持久化。纯透传 [store]。
     */
    fun uiSetting(key: String, fallback: String? = null): String? = store.getString(key) ?: fallback
    fun setUiSetting(key: String, value: String) = store.putString(key, value)
    fun removeUiSetting(key: String) = store.remove(key)

    /**
     * 深度模式开关，按会话（topic）持久化在 [WorkspaceLayout.deepModeFile]（"1"/"0"）。
     * 读取时 "1" 或 "true" 视为开启。
     */
    fun deepMode(topicId: String): Boolean =
        AtomicFile.readString(layout.deepModeFile(topicId))?.trim().let { it == "1" || it == "true" }
    /**
     * Turning off writes "0" rather than removing the file, so afterwards deepModeProvider yields
     * false instead of null.
     */
    fun setDeepMode(topicId: String, on: Boolean) =
        AtomicFile.writeString(if (on) "1" else "0", layout.deepModeFile(topicId))

    /** 执行 [initialize]；失败时关闭网关客户端并重新抛出。 */
    internal suspend fun initializeOrClose(): AppRuntime {
        // Any Throwable, cancellation included, closes the gateway client before being rethrown,
        // so a failed start leaves no open client behind.
        try {
            initialize()
        } catch (t: Throwable) {
            gw.close()
            throw t
        }
        return this
    }

    suspend fun initialize() {
        // Creates the workspace directories first, because skill extraction and every provider
        // below read files under layout.
        layout.ensure()
        BuiltinSkills.ensureExtracted(layout)
        contextBuilder.skillsSummaryProvider = {
            BuiltinSkills.summaries(layout)
        }
        // 记忆注入：全局记忆 + 用户画像 + 本话题记忆
        contextBuilder.globalMemoryProvider = { AtomicFile.readString(layout.globalMemoryFile) }
        // These providers are lambdas that the context builder calls on each build, so edits to
        // the memory or profile files show up in the next system prompt without restarting.
        contextBuilder.userProfileProvider = { AtomicFile.readString(layout.userProfileFile) }
        contextBuilder.topicMemoryProvider = { topicId ->
            AtomicFile.readString(layout.topicMemoryFile(topicId))
        }
        // 深度模式（按会话持久化；无文件时为 null）
        contextBuilder.deepModeProvider = { topicId ->
            AtomicFile.readString(layout.deepModeFile(topicId))
                ?.trim()?.let { it == "1" || it == "true" }
        }
        contextBuilder.pinnedArtifactProvider = { topicId ->
            artifactStore.pinned(topicId)?.let { p ->
                """
                # Pinned Artifact

                - **文件名**: `${p.name}${p.relativePath}`
                - **slug**: `${p.slug}${p.summary}${p.slug}${topicId}/outputs/${p.slug}/` 里的真实文件，再覆盖对应文件。
                - 如果老大要另起新作品或判不准：不要写代码/不要调工具，先请老大解除锁定。
                """.trimIndent()
            }
        }
        // 工作区 topics/<topicId>/outputs/<slug>/… 下写出的文件登记进 ArtifactStore。
        ArtifactObserver.setHandler { absolutePath, summary ->
            val rel = absolutePath.removePrefix(layout.root.toString().trimEnd('/')).trimStart('/')
            // Example: with root "/data/ws", the path "/data/ws/topics/t1/outputs/site/index.html"
            // gives parts [topics, t1, outputs, site, index.html], so topicId is t1, slug is site
            // and name is index.html. Paths outside topics/<id>/outputs/<slug>/ are ignored, as
            // are files placed directly in outputs.
            val parts = rel.split('/')
            if (parts.size >= 5 && parts[0] == "topics" && parts[2] == "outputs") {
                val topicId = parts[1]; val slug = parts[3]; val fileName = parts.last()
                // The size comes from reading the whole file. An unreadable file is recorded as 0
                // bytes.
                val size = AtomicFile.readBytes(layout.root.resolve(rel))?.size?.toLong() ?: 0L
                // The id is the current epoch millisecond, so two files recorded within the same
                // millisecond share an id.
                artifactStore.record(ArtifactRecord(
                    id = nowEpochMillis().toString(),
                    topicId = topicId, slug = slug, name = fileName,
                    relativePath = rel, summary = summary, sizeBytes = size,
                ))
            }
        }

        // 工具注册：内置工具逐个注册。
        registry.register(WriteFileTool(fs))
        registry.register(ReadFileTool(fs))
        registry.register(EditFileTool(fs))
        registry.register(GlobTool(fs))
        registry.register(GrepTool(fs))
        // These output tools write through the same artifactStore that the observer above records
        // into.
        registry.register(SaveToOutputsTool(layout, artifactStore))
        registry.register(RegisterArtifactTool(layout, artifactStore))
        registry.register(DeliverDocTool(layout, artifactStore))
        registry.register(DeliverAppTool(layout, artifactStore))
        // 阻塞工具：构造期注入 InteractionBridge（执行体）
        registry.register(AskUserTool(interaction))
        registry.register(ProposePlanTool(interaction))
        registry.register(ReportTaskEstimateTool())
        registry.register(UpdateTodosTool())
        // 长期记忆：全局记忆
        registry.register(RememberGloballyTool(layout))
        registry.register(LoadSkillTool(layout))
        registry.register(WebFetchTool())
    }

    /**
     * 解析当前 provider：未登录回 EchoProvider；登录后用平台网关与 [selectedModel]
     * 构造 OpenAI 兼容 Provider。
     */
    fun resolveProvider(): ModelProvider {
        // When logged out, the EchoProvider is returned regardless of selectedModel.
        if (!authStore.isLoggedIn()) {
            return EchoProvider()
        }
        // The credential is fetched through a lambda when the provider asks for it, so a refreshed
        // credential is used without rebuilding the provider. A missing credential becomes "", and
        // a missing model becomes "".
        return OpenAiCompatProvider(
            ProviderConfig(
                "platform",
                "",
                "${config.gw}",
                selectedModel ?: "",
                apiKeyProvider = { authStore.credential().orEmpty() },
            ),
        )
    }

    /** 当前模型名（与 [resolveProvider] 同源）；未登录时为空串。 */
    fun currentModelName(): String =
        if (!authStore.isLoggedIn()) "" else (selectedModel ?: "")

    /** 是否已登录（与 [resolveProvider] 同源）。 */
    fun isOnline(): Boolean = authStore.isLoggedIn()

    // chat 请求基线：模型=选定。
    private fun baseRequest(): ChatRequest = ChatRequest(
        emptyList(),
        model = selectedModel,
        maxTokens = 32768,
        temperature = 0.7,
    )

    /** 为 topic 创建 ChatSession：装载该 topic 的持久化 history，每轮结果追加回 history。 */
    fun makeSession(topicId: String): ChatSession {
        // The provider is fixed when the session is created, so a session opened before login
        // keeps using EchoProvider until a new session is made.
        val provider = resolveProvider()
        val loop = ChatTurnLoop(
            provider, ToolExecutorAdapter(registry, sink), permissions, 100,
        )
        // History is loaded once here, and each appended message is persisted through onAppend.
        // maxContextTokens reads the volatile field on every call, so later changes to
        // contextWindowTokens apply to live sessions.
        return ChatSession(
            topicId = topicId,
            loop = loop,
            baseRequest = baseRequest(),
            initialHistory = historyStore.load(topicId),
            systemPromptProvider = { contextBuilder.build(topicId) },
            onAppend = { historyStore.append(topicId, it) },
            eventSink = sink,
            maxContextTokens = { contextWindowTokens },
        )
    }

    /**
     * Reads from disk on each call, independent of any live session's in-memory history.
     */
    fun loadHistory(topicId: String): List<LlmMessage> = historyStore.load(topicId)

    /**
     * 一个作品条目；[absolutePath] 是产物在工作区下的绝对路径。
     */
    data class WorkItem(
        val name: String,
        val slug: String,
        val absolutePath: String,
        val topicId: String,
        val summary: String,
    )

    /** 所有话题（含 "default"）下登记的 .html 作品，按 topicId/slug 去重，倒序返回。 */
    fun listAllWorks(): List<WorkItem> {
        // "default" comes first; distinct drops it again if topicStore also lists it.
        val topicIds = (listOf("default") + topicStore.list().map { it.id }).distinct()
        val out = linkedMapOf<String, WorkItem>() // key = topicId/slug 去重
        topicIds.forEach { tid ->
            artifactStore.list(tid).forEach { p ->
                if (!p.name.endsWith(".html", ignoreCase = true)) return@forEach
                val key = "$tid/${p.slug}"
                val abs = layout.root.resolve(p.relativePath)
                // A later record with the same topicId/slug replaces the value, for example
                // about.html after index.html in one slug. It keeps the key's original insertion
                // position in the LinkedHashMap.
                out[key] = WorkItem(p.name, p.slug, abs.toString(), tid, p.summary)
            }
        }
        // Reverses insertion order. With default/a inserted before t1/b, the result is [t1/b,
        // default/a].
        return out.values.toList().reversed()
    }
}
