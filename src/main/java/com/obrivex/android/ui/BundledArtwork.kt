/*
 * Shows an image bundled with the app's compose resources: the resource path is resolved to a URI
 * and passed to Coil's AsyncImage, which loads and draws it, optionally reporting success.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale

import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter

import com.obrivex.android.resources.Res
import org.jetbrains.compose.resources.ExperimentalResourceApi

/**
 * The opt-in is required because Res.getUri is an experimental resource API.
 */
@OptIn(ExperimentalResourceApi::class)
@Composable
fun BundledArtwork(
  path: String,
  description: String?,
  modifier: Modifier = Modifier,
  scale: ContentScale = ContentScale.Fit,
  alignment: Alignment = Alignment.Center,
  filter: ColorFilter? = null,
  onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
) {
  AsyncImage(
    model = remember(path) { Res.getUri(path) },
    contentDescription = description,
    modifier = modifier,
    contentScale = scale,
    alignment = alignment,
    colorFilter = filter,
    onSuccess = onSuccess,
  )
}
