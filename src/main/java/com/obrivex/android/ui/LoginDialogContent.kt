/*
 * Supplies the login dialog's composable body as a function object, wiring the login screen to the
 * captured view model and visibility state.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LoginDialogContent(
  private val appVm: AppViewModel,
  private val loginVisible: MutableState<Boolean>,
  private val pendingMessageAuthorId: MutableState<String?>,
  private val returnToMessagesAfterLogin: MutableState<Boolean>,
) : (@Composable (Unit) -> Unit) {
  @Composable
  override fun invoke(it: Unit) {
    LoginScreen(
      appVm,
      DismissLoginReference(appVm, loginVisible, pendingMessageAuthorId, returnToMessagesAfterLogin),
      {
        // Hides the dialog first, then clears the view model's login state.
        loginVisible.value = false
        appVm.resetLogin()
      },
    )
  }
}
