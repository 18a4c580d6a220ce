// Stand-in server: the Android release check (GET /api/public/mobile-releases/android) and the
// APK it points at, served from here with its SHA-256. The APK is whatever bytes a test or run
// publishes; the release answer is computed from them.
package stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import java.security.MessageDigest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class AndroidRelease(
    val versionCode: Int,
    val versionName: String,
    val apk: ByteArray,
    val minimumSupportedVersionCode: Int = 1,
    val forceUpdate: Boolean = false,
    val autoDownload: Boolean = true,
    val releaseNotes: String = "",
    /** Published instead of the APK's own digest, when set (a release whose hash is wrong). */
    val publishedSha256: String? = null,
) {
    val fileName: String get() = "skylark-$versionCode.apk"
    val sha256: String get() = publishedSha256 ?: MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
}

class ReleaseArea {
    /** The current Android release; none means the release check answers "not enabled". */
    @Volatile
    var android: AndroidRelease? = null
}

fun Routing.releaseRoutes(area: ReleaseArea) {
    get("/api/public/mobile-releases/android") {
        val release = area.android
        call.ok(buildJsonObject {
            put("enabled", release != null)
            if (release != null) {
                put("latestVersionCode", release.versionCode)
                put("latestVersionName", release.versionName)
                put("minimumSupportedVersionCode", release.minimumSupportedVersionCode)
                put("forceUpdate", release.forceUpdate)
                put("autoDownload", release.autoDownload)
                put("releaseNotes", release.releaseNotes)
                // Relative: the app resolves it against the address it asked.
                put("downloadUrl", "/downloads/android/${release.fileName}")
                put("apkSizeBytes", release.apk.size)
                put("sha256", release.sha256)
            }
        })
    }
    get("/downloads/android/{file}") {
        val release = area.android?.takeIf { it.fileName == call.parameters["file"] }
            ?: return@get call.fail(HttpStatusCode.NotFound, "NOT_FOUND", "no such release file")
        call.respondBytes(release.apk, ContentType.parse("application/vnd.android.package-archive"))
    }
}
