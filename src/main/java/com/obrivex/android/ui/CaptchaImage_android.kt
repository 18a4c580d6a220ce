/*
 * Shows a captcha given as a data URL by decoding it to bytes and passing those bytes to Coil.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import coil3.compose.AsyncImage

@Composable
fun CaptchaImage(dataUrl: String, description: String, modifier: Modifier) {
  // Remembered per dataUrl, so decoding runs only when the string changes.
  val imageBytes = remember(dataUrl) { decodeBase64ImageBytes(dataUrl) }
  AsyncImage(
    model = imageBytes,
    contentDescription = description,
    modifier = modifier,
    contentScale = ContentScale.Fit,
  )
}
