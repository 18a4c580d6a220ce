// Stand-in server: the push device bindings (PUT /api/me/push/devices binds an installation's
// vendor registration id to the signed-in account, DELETE /api/me/push/devices/{installationId}
// unbinds it). Nothing is pushed from here; the bindings are kept in memory.
package stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.put
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class PushDevice(
    val installationId: String,
    val provider: String,
    val regId: String,
    val announcementsEnabled: Boolean,
    /** The bearer credential that bound it. */
    val credential: String,
)

class PushArea {
    /** The bound devices, by installation id. */
    val devices = ConcurrentHashMap<String, PushDevice>()
}

private fun ApplicationCall.bearer(): String? =
    request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

fun Routing.pushRoutes(area: PushArea) {
    put("/api/me/push/devices") {
        val credential = call.bearer() ?: return@put call.fail(HttpStatusCode.Unauthorized, "UNAUTHORIZED", "sign in first")
        val body = call.jsonBody()
        val installationId = body.text("installationId")?.takeIf(String::isNotBlank)
        val provider = body.text("provider")?.takeIf(String::isNotBlank)
        val regId = body.text("regId")?.takeIf(String::isNotBlank)
        if (installationId == null || provider == null || regId == null) {
            return@put call.fail(HttpStatusCode.BadRequest, "INVALID_ARGUMENT", "installationId, provider and regId are required")
        }
        val enabled = (body["announcementsEnabled"] as? JsonPrimitive)?.booleanOrNull ?: true
        area.devices[installationId] = PushDevice(installationId, provider, regId, enabled, credential)
        call.ok(buildJsonObject {
            put("installationId", installationId)
            put("provider", provider)
            put("announcementsEnabled", enabled)
        })
    }
    delete("/api/me/push/devices/{installationId}") {
        val credential = call.bearer() ?: return@delete call.fail(HttpStatusCode.Unauthorized, "UNAUTHORIZED", "sign in first")
        val installationId = call.parameters["installationId"].orEmpty()
        if (area.devices[installationId]?.let { it.credential != credential } == true) {
            return@delete call.fail(HttpStatusCode.Forbidden, "FORBIDDEN", "bound to another account")
        }
        area.devices.remove(installationId)
        call.ok()
    }
}
