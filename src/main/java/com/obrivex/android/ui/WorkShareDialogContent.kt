/*
 * Builds a Compose dialog for sharing one AppListing. WorkShareDialog works out the share link
 * from the listing's slug, or from its id when the slug is blank, and packs the listing into a
 * SharePosterPayload. It also holds the copied flag and opens WorkShareDialogContent in a wide
 * Dialog. The content lays out a header, a poster preview, poster-share, save and text-share
 * buttons, a copyable link row and a hint. The copied flag is the only shared state:
 * ShareLinkPreview sets it and reads it for its label. The poster and text share buttons call
 * onDismiss before they start their share.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.DEFAULT_WEB_ORIGIN
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage

/**
 * Holds no state of its own: the link, the poster, the artwork, the copied flag and the clipboard
 * all come from WorkShareDialog. Because the caller owns copied, a recomposition of this content
 * does not reset it.
 */
@Composable
fun WorkShareDialogContent(
    listing: AppListing,
    shareUrl: String,
    poster: SharePosterPayload,
    artwork: String?,
    copied: MutableState<Boolean>,
    clipboard: ClipboardManager,
    onLinkCopied: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The scroll keeps the lower buttons and the hint reachable when the content is taller than
    // the dialog window.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the title column all the width the close button leaves, so the
            // button stays at the row's end.
            Column(Modifier.weight(1f)) {
                Text("分享作品", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(
                    "把喜欢的作品发给朋友",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Closing only calls onDismiss and leaves copied as it is.
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "关闭") }
        }
        Spacer(Modifier.height(18.dp))
        // The preview gets the artwork that WorkShareDialog resolved; when it is null,
        // PosterPreview shows only text.
        Surface(
            shape = AppCorners.card,
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        ) { PosterPreview(artwork, listing) }
        Spacer(Modifier.height(16.dp))
        // onDismiss runs before shareAppPoster, so the dialog is already asked to close when the
        // share starts. onLinkCopied is handed on, and when it runs is up to shareAppPoster.
        Button(
            onClick = {
                onDismiss()
                shareAppPoster(poster, onLinkCopied)
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp),
            shape = AppCorners.control,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFFF9800),
                contentColor = Color(0xFF201500),
            ),
        ) {
            Icon(Icons.Default.Share, contentDescription = null)
            Text(
                "生成可分享海报",
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        Text(
            "生成带二维码的海报，再选择发送方式",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 7.dp, bottom = 14.dp),
        )
        // savePosterAction is called during composition and its result becomes the click handler.
        // Unlike the two share buttons, saving does not dismiss the dialog.
        val savePoster = savePosterAction(poster)
        OutlinedButton(
            onClick = savePoster,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp),
            shape = AppCorners.control,
        ) {
            Icon(Icons.Default.Save, contentDescription = null)
            Text("保存海报到相册", Modifier.padding(start = 8.dp))
        }
        // The message puts listing.title and the same shareUrl that the poster and the copy row
        // use into one line of text.
        OutlinedButton(
            onClick = {
                onDismiss()
                shareText("我在 Wovoon 发现了「${listing.title}」，快来看看：$shareUrl", onLinkCopied)
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp),
            shape = AppCorners.control,
        ) {
            Icon(Icons.Default.Share, contentDescription = null)
            Text("分享链接", Modifier.padding(start = 8.dp))
        }
        Spacer(Modifier.height(12.dp))
        Surface(
            shape = AppCorners.card,
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        ) {
            // The copied flag and the clipboard are passed through unchanged, so the copy row
            // writes to the state that WorkShareDialog remembers.
            ShareLinkPreview(shareUrl, clipboard, copied, onLinkCopied)
        }
        Spacer(Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                Icons.Default.Info,
                contentDescription = null,
                Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                "好友打开链接或识别二维码后，可前往作品。已安装 APP 时可尝试直接打开；微信、QQ 内若未唤起，请按页面提示用浏览器打开。",
                fontSize = 11.sp,
                lineHeight = 17.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The share dialog of a work: its poster and its web link ([DEFAULT_WEB_ORIGIN]/app/<slug>), shared
 * as a poster, saved, sent as text or copied. [onLinkCopied] runs when a share or copy went out.
 */
@Composable
fun WorkShareDialog(
    listing: AppListing,
    onDismiss: () -> Unit,
    onLinkCopied: () -> Unit,
) {
    // A blank slug falls back to the id. For example, a slug of "" or "  " with id "42" gives
    // "$DEFAULT_WEB_ORIGIN/app/42". The slug or id is inserted exactly as it is, with no encoding.
    val shareUrl = "$DEFAULT_WEB_ORIGIN/app/${listing.slug.ifBlank { listing.id }}"
    // The payload carries the same shareUrl that the text share and the link row use, so all three
    // give out one address.
    val poster = SharePosterPayload(
        id = listing.id,
        title = listing.title,
        subtitle = listing.subtitle,
        description = listing.summary,
        authorName = listing.authorName,
        categoryName = listing.categoryName,
        tags = listing.tags,
        iconUrl = listing.iconUrl,
        coverUrl = listing.coverUrl,
        screenshotUrls = listing.screenshots,
        shareUrl = shareUrl,
    )
    // Keyed on listing.id: the flag stays true across recompositions for the same work and goes
    // back to false when a different listing is shown.
    val copied = remember(listing.id) { mutableStateOf(false) }
    // usePlatformDefaultWidth = false lifts the platform's dialog width limit. The width then
    // comes from the Surface, which fills the window minus 16dp of padding.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth().padding(16.dp), shape = AppCorners.card) {
            WorkShareDialogContent(
                listing = listing,
                shareUrl = shareUrl,
                poster = poster,
                artwork = listing.coverUrl.ifBlank { listing.iconUrl }.ifBlank { null },
                copied = copied,
                clipboard = LocalClipboardManager.current,
                onLinkCopied = onLinkCopied,
                onDismiss = onDismiss,
            )
        }
    }
}

// The poster's look in the dialog: the work's artwork over its title and author.
@Composable
private fun PosterPreview(artwork: String?, listing: AppListing) {
    Column(Modifier.fillMaxWidth().padding(14.dp)) {
        // A null artwork skips both the image and its spacer, so the title sits at the top.
        if (artwork != null) {
            // The image always takes a 16:9 box across the full width, and Crop fills it whatever
            // the source's shape.
            AsyncImage(
                model = artwork,
                contentDescription = listing.title,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.height(10.dp))
        }
        Text(listing.title, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A blank author name is left out rather than shown as an empty line.
        if (listing.authorName.isNotBlank()) {
            Text(listing.authorName, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// The link with a copy button; a copy marks [copied] and counts as a share.
@Composable
private fun ShareLinkPreview(
    shareUrl: String,
    clipboard: ClipboardManager,
    copied: MutableState<Boolean>,
    onLinkCopied: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight and the single-line ellipsis cut a long link short, so the copy button is
        // never pushed off the row.
        Text(shareUrl, Modifier.weight(1f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // In order, the steps put the link on the clipboard, set copied so the label switches,
        // then call onLinkCopied. Tapping again after a copy calls onLinkCopied again.
        TextButton(onClick = {
            clipboard.setText(AnnotatedString(shareUrl))
            copied.value = true
            onLinkCopied()
        }) { Text(if (copied.value) "已复制" else "复制链接") }
    }
}
