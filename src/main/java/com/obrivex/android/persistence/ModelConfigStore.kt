/*
 * Keeps the model configuration as raw JSON text and saves it verbatim, with no validation. Every
 * read goes through rawText, which falls back to a built-in empty config when no file text is
 * read. Nothing is cached, so the next read sees each save.
 */
package com.obrivex.android.persistence

import com.obrivex.android.core.JsonValue

/**
 * model_config.json：外层 agents.defaults.model + models + providers。
 * 配置原样保存，仅 models() 容错解析。
 */
class ModelConfigStore(private val layout: WorkspaceLayout) {

    fun rawText(): String = AtomicFile.readString(layout.modelConfigFile) ?: defaultJson()

    /**
     * Text that does not parse gives a null default model name and an empty model list.
     */
    fun save(text: String) = AtomicFile.writeString(text, layout.modelConfigFile)

    fun defaultModelName(): String? = JsonValue.parseLenient(rawText())
        ?.get("agents")?.get("defaults")?.get("model")?.stringValue

    /** 解析 providers + models；单条失败跳过，整体失败返回空。 */
    fun models(): List<ModelEntry> {
        val root = JsonValue.parseLenient(rawText()) ?: return emptyList()
        val providers = root.get("providers")?.objectValue ?: emptyMap()
        val modelArr = root.get("models")?.arrayValue ?: return emptyList()
        return modelArr.mapNotNull { m ->
            val name = m.get("name")?.stringValue ?: return@mapNotNull null
            // A model without a provider is looked up under "openai" in providers.
            val provider = m.get("provider")?.stringValue ?: "openai"
            val prov = providers[provider]
            ModelEntry(
                name = name,
                provider = provider,
                mainModelId = m.get("mainModelId")?.stringValue ?: name,
                apiKey = m.get("apiKey")?.stringValue?.takeIf { it.isNotEmpty() }
                    ?: prov?.get("apiKey")?.stringValue.orEmpty(),
                apiBase = m.get("apiBase")?.stringValue?.takeIf { it.isNotEmpty() }
                    ?: prov?.get("apiBase")?.stringValue
                    ?: "https://api.openai.com/v1",
            )
        }
    }

    private fun defaultJson() = """
        {
          "agents": { "defaults": { "model": "" } },
          "models": [],
          "providers": {}
        }
    """.trimIndent()
}
