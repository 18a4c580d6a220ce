// Stand-in server: the published legal documents (privacy policy, terms and the other public texts).
package stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class LegalDocument(
    val type: String,
    val version: String,
    val title: String,
    val contentHtml: String,
    val publishedAt: String = "2026-01-01T00:00:00Z",
) {
    val id: String get() = "$type-$version".lowercase()
    val contentHash: String get() = MessageDigest.getInstance("SHA-256")
        .digest(contentHtml.toByteArray()).joinToString("") { "%02x".format(it) }

    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("documentType", type)
        put("title", title)
        put("version", version)
        put("contentHtml", contentHtml)
        put("requiresConsent", type == "PRIVACY" || type == "TERMS")
        put("publishedAt", publishedAt)
        put("contentHash", contentHash)
    }
}

class LegalArea {
    /** The current version of each published document, by type. */
    val documents = linkedMapOf<String, LegalDocument>()

    init {
        publish(LegalDocument("PRIVACY", "1", "Privacy Policy", "<h1>Privacy Policy</h1><p>What the app keeps and why.</p>"))
        publish(LegalDocument("TERMS", "1", "Terms of Service", "<h1>Terms of Service</h1><p>The rules of use.</p>"))
        publish(LegalDocument("COMMUNITY", "1", "Community Rules", "<h1>Community Rules</h1><p>Be kind.</p>"))
        publish(LegalDocument("CREATOR", "1", "Creator Agreement", "<h1>Creator Agreement</h1><p>Publishing works.</p>"))
        publish(LegalDocument("HELP", "1", "Help", "<h1>Help</h1><p>Questions and answers.</p>"))
    }

    fun publish(document: LegalDocument) {
        documents[document.type] = document
    }
}

fun Routing.legalRoutes(area: LegalArea) {
    get("/api/public/legal-documents/{type}") {
        val document = area.documents[call.parameters["type"].orEmpty().uppercase()]
            ?: return@get call.fail(HttpStatusCode.NotFound, "NOT_FOUND", "document not published")
        call.ok(document.toJson())
    }
}
