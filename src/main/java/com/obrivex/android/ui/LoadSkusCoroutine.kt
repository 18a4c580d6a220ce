/*
 * Fetches the SKU list into the model. On any failure the list keeps its previous value.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

private class LoadSkusCoroutine(
  private val rt: AppRuntime,
  private val model: AppViewModel
) {
  suspend operator fun invoke() {
    runCatching { rt.api.listSku() }.getOrNull()?.let { model._skus.value = it }
  }
}
