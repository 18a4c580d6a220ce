/*
 * Shows markdown as a styled HTML page in a WebView. MarkdownViewer reads the file through
 * AtomicFile and passes a fixed message instead when the read gives null. MarkdownStringViewer
 * converts the text with MiniMarkdown.toHtml and puts it in a page with inline CSS. The body font
 * size follows the system font scale, and headings and code use em units so they scale with it.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import com.obrivex.android.persistence.AtomicFile
import okio.Path.Companion.toPath

@Composable
fun MarkdownViewer(path: String, modifier: Modifier = Modifier) {
    val md = AtomicFile.readString(path.toPath()) ?: "（无法读取文档）"
    MarkdownStringViewer(md, modifier)
}

@Composable
fun MarkdownStringViewer(md: String, modifier: Modifier = Modifier) {
    // Render the markdown as HTML inside a WebView, scaled to the user's font size.
    val fs = 16 * LocalDensity.current.fontScale
    // The CSS caps line width at 840px centered on wide screens, breaks long unbroken words so
    // nothing scrolls sideways, and fixes a light color scheme; trimIndent strips the shared
    // leading indentation from the literal.
    AppWebView(
        modifier = modifier,
        html = """
                <!DOCTYPE html><html><head><meta charset="utf-8">
                <meta name="viewport" content="width=device-width, initial-scale=1">
                <style>
                  :root { color-scheme: light; }
                  body { box-sizing:border-box; max-width:840px; margin:0 auto; padding:24px 24px 40px; font-family:-apple-system,system-ui,"PingFang SC","Helvetica Neue",sans-serif;
                         color:#1b2230; line-height:1.8; font-size:${fs}px; background:#ffffff; overflow-wrap:anywhere; }
                  h1{font-size:1.5em;margin:18px 0 10px;font-weight:700} h2{font-size:1.25em;margin:16px 0 8px;font-weight:700}
                  h3{font-size:1.1em;margin:14px 0 6px;font-weight:600} h4,h5,h6{margin:12px 0 6px;font-weight:600}
                  img,video{max-width:100%;height:auto}
                  p{margin:8px 0} ul,ol{margin:8px 0;padding-left:22px} li{margin:4px 0}
                  blockquote{margin:10px 0;padding:6px 12px;border-left:3px solid #7C5CFF;background:#f4f1ff;color:#4a4f60;border-radius:6px}
                  code{background:#f0f1f6;padding:1px 6px;border-radius:5px;font-size:0.875em;font-family:ui-monospace,Menlo,monospace}
                  pre{background:#1b2030;color:#e6eaf2;padding:12px 14px;border-radius:10px;overflow:auto}
                  pre code{background:transparent;color:inherit;padding:0}
                  hr{border:none;border-top:1px solid #e6e8f0;margin:16px 0}
                  a{color:#5B8DEF;text-decoration:none}
                  strong{color:#111}
                </style></head><body>${MiniMarkdown.toHtml(md)}</body></html>
    """.trimIndent()
    )
}
