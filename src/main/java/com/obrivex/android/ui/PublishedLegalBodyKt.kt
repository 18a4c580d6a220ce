/*
 * Wraps a legal document body in a standalone HTML page with fixed styling and a fixed content
 * policy.
 */
@file:JvmName("PublishedLegalBodyKt")

package com.obrivex.android.ui

/**
 * The content security policy blocks all resources except inline styles; the font size scales from
 * 16px, so a fontScale of 1.25 gives 20px.
 */
fun publishedLegalHtml(body: String, fontScale: Float): String = """
    <!doctype html><html><head><meta charset="utf-8">
    <meta name="viewport" content="width=device-width,initial-scale=1">
    <meta http-equiv="Content-Security-Policy" content="default-src 'none'; style-src 'unsafe-inline'; base-uri 'none'; form-action 'none'">
    <style>body{font-family:system-ui,sans-serif;font-size:${16 * fontScale}px;line-height:1.8;margin:0;padding:16px 20px 28px;color:#1b2230;background:white;overflow-wrap:anywhere}h1{font-size:1.4em}h2{font-size:1.2em}table{width:100%;border-collapse:collapse}td,th{border:1px solid #ddd;padding:6px}a{color:#c45d00}</style>
    </head><body>$body</body></html>
""".trimIndent()
