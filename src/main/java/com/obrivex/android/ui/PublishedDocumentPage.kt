/*
 * Shows platform legal documents in-app: it decides which link targets may open, shows an opened
 * target in a full-screen dialog, and renders a page that loads the published text with retry.
 * rememberPublishedDocumentOpener keeps the pending target in saved state and returns a callback;
 * the callback checks a target through resolveLegalDocumentTarget (and isPublishedPolicyLink when
 * allowed), and setting the target shows the dialog. PublishedDocumentPage loads by normalized
 * type in an effect keyed on a retry counter and passes body links to its own opener, with policy
 * links allowed. PrivacyWebPage shows an external policy in a web view with a 20-second timeout
 * and a retry.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obrivex.android.platform.DEFAULT_WEB_ORIGIN
import com.obrivex.android.platform.PublicLegalDocument
import com.obrivex.android.platform.readPublishedLegalDocument
import com.obrivex.android.platform.publishedDocumentTypes
import io.ktor.http.Url
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

@Composable
fun rememberPublishedDocumentOpener(allowPolicyLinks: Boolean = false): (String) -> Unit {
    // Saveable, so an open dialog survives configuration changes; the state object itself is
    // passed to the content, which therefore sees the same pending value the dialog depends on.
    val pendingState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingUrl by pendingState
    // The dialog exists only while a target is pending; dismissing it or pressing back sets the
    // value to null, which removes it.
    pendingUrl?.let { url ->
        Dialog(
            onDismissRequest = { pendingUrl = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(Modifier.fillMaxSize()) {
                PlatformBackHandler(true, onBack = { pendingUrl = null })
                Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                    // The trailing call invokes the value that PublishedDocumentOpenerContent
                    // returns, inside this Column.
                    PublishedDocumentOpenerContent(url, pendingState)()
                }
            }
        }
    }
    return { target ->
        val resolved = resolveLegalDocumentTarget(target) ?: target.takeIf { allowPolicyLinks && isPublishedPolicyLink(it) }
        if (resolved != null) pendingUrl = resolved else showToast("暂不支持打开此协议链接")
    }
}

/**
 * These targets pass resolveLegalDocumentTarget verbatim, even when policy links are not allowed.
 */
val sdkPrivacyUrls = setOf(
    "https://dev.vivo.com.cn/documentCenter/doc/878",
)

internal fun isPublishedPolicyLink(target: String): Boolean {
    // Input that cannot be parsed gives false instead of throwing; any https URL with a host and
    // no user info passes.
    val url = runCatching { Url(target) }.getOrNull() ?: return false
    return url.protocol.name == "https" && url.host.isNotBlank() &&
        url.user == null && url.password == null
}

// Maps a link to a published document type (or an allowed SDK policy URL); null when it cannot be opened in-app.
internal fun resolveLegalDocumentTarget(target: String, origin: String = DEFAULT_WEB_ORIGIN): String? {
    // An exact type or listed SDK URL is returned unchanged.
    if (target in publishedDocumentTypes || target in sdkPrivacyUrls) return target
    // The relative form maps to the bare type, so "/legal/PRIVACY" becomes "PRIVACY" if that type
    // is published.
    publishedDocumentTypes.firstOrNull { target == "/legal/$it" }?.let { return it }
    return runCatching {
        val url = Url(target)
        val base = Url(origin)
        // runCatching is inline, so this return null leaves resolveLegalDocumentTarget directly. A
        // URL must be https on the origin's host and port, with no credentials, query or fragment.
        if (url.protocol.name != "https" || url.host != base.host || url.port != base.port ||
            url.user != null || url.password != null || url.encodedQuery.isNotEmpty() || url.fragment.isNotEmpty()
        ) return null
        // The path must equal "/legal/<type>" exactly, so a trailing slash or a different case
        // gives null; parse errors also become null through getOrDefault.
        publishedDocumentTypes.firstOrNull { url.encodedPath == "/legal/$it" }
    }.getOrDefault(null)
}

@Composable internal fun PrivacyWebPage(url: String, onBack: () -> Unit) {
    // Each retry increments loadAttempt, and because loadState is keyed on it, every attempt
    // starts again at Loading.
    var loadAttempt by remember(url) { mutableStateOf(0) }
    var loadState by remember(url, loadAttempt) { mutableStateOf<WebViewLoadState>(WebViewLoadState.Loading) }
    // Treat a page that is still loading after 20 seconds as failed.
    LaunchedEffect(url, loadAttempt, loadState) {
        // The effect restarts whenever loadState changes, which cancels the pending delay, so the
        // timeout fires only if loading lasts the full 20 seconds.
        if (loadState != WebViewLoadState.Loading) return@LaunchedEffect
        delay(20_000)
        loadState = WebViewLoadState.Failed("加载超时")
    }
    PlatformBackHandler(true, onBack)
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AppBackButton(onBack)
            Text("第三方 SDK 隐私政策", modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
            Spacer(Modifier.size(48.dp))
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Keying on the attempt builds a new web view on retry instead of reusing the one that
            // failed.
            androidx.compose.runtime.key(url, loadAttempt) {
                LegalPolicyWebView(url, Modifier.fillMaxSize()) { loadState = it }
            }
            if (loadState == WebViewLoadState.Loading) CircularProgressIndicator(Modifier.align(Alignment.Center))
            // The failure surface is drawn after the web view and fills the box, so it covers the
            // page that failed.
            if (loadState is WebViewLoadState.Failed) Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("隐私政策暂时没有加载成功")
                    TextButton(onClick = { loadAttempt += 1 }) { Text("重试") }
                }
            }
        }
    }
}

internal fun isAllowedPolicyNavigation(target: String, initial: String): Boolean {
    // Either URL failing to parse gives false.
    val url = runCatching { Url(target) }.getOrNull() ?: return false
    val base = runCatching { Url(initial) }.getOrNull() ?: return false
    // Unlike isPublishedPolicyLink, navigation must stay on the initial URL's host and port; path
    // and query are not checked.
    return url.protocol.name == "https" && url.host == base.host && url.port == base.port &&
        url.user == null && url.password == null
}

/**
 * Matching is case-sensitive, so a lowercase type gets the generic title.
 */
fun documentTitle(type: String): String = when (type) {
    "HELP" -> "帮助中心"
    "TERMS" -> "用户服务协议"
    "PRIVACY" -> "隐私政策"
    "COMMUNITY" -> "社区指南"
    "CREATOR" -> "创作者协议"
    else -> "平台协议"
}

@Composable
fun PublishedDocumentPage(
    type: String,
    fallbackTitle: String,
    onBack: () -> Unit,
    load: suspend (String) -> PublicLegalDocument = ::readPublishedLegalDocument,
) {
    // " privacy " becomes "PRIVACY"; every state below is keyed on this value, so changing type
    // resets the document, error, loading flag and attempt count.
    val normalizedType = type.trim().uppercase()
    var document by remember(normalizedType) { mutableStateOf<PublicLegalDocument?>(null) }
    var error by remember(normalizedType) { mutableStateOf<String?>(null) }
    var loading by remember(normalizedType) { mutableStateOf(true) }
    var attempt by remember(normalizedType) { mutableStateOf(0) }

    // Pressing reload increments attempt, which cancels any running load and starts this effect
    // again.
    LaunchedEffect(normalizedType, attempt) {
        loading = true
        error = null
        try {
            document = load(normalizedType)
        } catch (cause: CancellationException) {
            // Rethrown so that a cancelled load ends quietly instead of being shown as a network
            // error.
            throw cause
        } catch (_: Exception) {
            // Any other failure gets the same fixed message; the cause is not kept.
            error = "请检查网络连接后重新加载。"
        } finally {
            loading = false
        }
    }
    PlatformBackHandler(true, onBack)
    Column(Modifier.fillMaxSize().navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppBackButton(onBack)
            Text(
                document?.title ?: fallbackTitle,
                Modifier.weight(1f),
                fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.size(48.dp))
        }

        // A local copy is needed because the delegated document property cannot be smart-cast.
        val current = document
        // A loaded document takes priority over an error, and the last branch covers everything
        // else, including the time while loading.
        when {
            current != null -> {
                Text(
                    "当前生效版本 ${current.version.ifBlank { "—" }} · 正文来自平台发布中心",
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp, textAlign = TextAlign.Center,
                )
                // Inside the body, policy links are allowed, so any https link without credentials
                // opens in a stacked dialog.
                val openSdkDocument = rememberPublishedDocumentOpener(allowPolicyLinks = true)
                PublishedLegalBody(
                    current.contentHtml, Modifier.weight(1f).fillMaxWidth(),
                    onLink = openSdkDocument, onReady = {},
                )
            }
            error != null -> Box(
                Modifier.fillMaxSize().padding(28.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.CloudOff, null, Modifier.size(38.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("正式文本暂时没有加载成功", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        error.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp, textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(16.dp))
                    OutlinedButton(
                        onClick = { attempt += 1 }, shape = AppCorners.control,
                    ) { Text("重新加载") }
                }
            }
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        Modifier.size(28.dp), strokeWidth = 2.5.dp,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The second label shows only when loading is false but neither a document nor
                    // an error has been set.
                    Text(
                        if (loading) "正在读取当前生效版本…" else "正在准备正式文本…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}
