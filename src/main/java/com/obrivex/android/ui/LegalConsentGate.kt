/*
 * Blocks the app with a full-screen consent screen whenever the view model reports legal documents
 * still to accept, for either a signed-in account or a login in progress. The composable reads
 * three state flows from AppViewModel (loggedIn, login and legalConsent). It returns without
 * drawing anything when no consent is due. During a pending login whose consent is already
 * accepted, it shows a completion screen with progress, error and exit actions instead. Otherwise
 * it lists the missing documents, keeps local checkbox and dialog state, and sends acceptance to
 * vm.acceptRequiredLegalConsents, either directly when the box is ticked or after a confirmation
 * dialog.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState

/**
 * pendingLogin chooses what decides whether the gate shows: the login flow's needsLegalConsent
 * flag, or the logged-in state combined with legalConsent.accepted. onCancelLogin defaults to the
 * view model's cancelLogin and is wired to back and cancel actions only when pendingLogin is true.
 */
@Composable
fun LegalConsentGate(
    vm: AppViewModel,
    pendingLogin: Boolean = false,
    onCancelLogin: () -> Unit = vm::cancelLogin,
) {
    val loggedIn by vm.loggedIn.collectAsState()
    val login by vm.login.collectAsState()
    val legalState by vm.legalConsent.collectAsState()
    // Example: with pendingLogin false, loggedIn true and accepted false, active is true. If
    // loggedIn is false, the gate never shows in that mode, whatever the consent state.
    val active = if (pendingLogin) {
        login.needsLegalConsent
    } else {
        loggedIn && !legalState.accepted
    }
    // Returning early emits no UI, so whatever the caller draws underneath stays visible and
    // usable.
    if (!active) return

    // Covers the gap after consent is accepted but before the pending login finishes. The gate
    // stays up here because active comes from login.needsLegalConsent, not from legalState.
    if (pendingLogin && legalState.accepted) {
        // Back during this phase cancels the login rather than leaving the screen.
        PlatformBackHandler(enabled = true, onBack = onCancelLogin)
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("正在完成登录", fontSize = 25.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(20.dp))
                // The spinner shows only while login.busy. An error adds a logout button that is
                // disabled while a request runs, and the cancel button is present in every state.
                if (login.busy) CircularProgressIndicator()
                login.error?.let { error ->
                    Text(error, color = MaterialTheme.colorScheme.error)
                    Button(
                        onClick = vm::logout,
                        enabled = !login.busy,
                        shape = AppCorners.control,
                    ) { Text("退出") }
                }
                TextButton(onClick = onCancelLogin, shape = AppCorners.control) { Text("取消") }
            }
        }
        // Skips the consent form so the two screens are never drawn together.
        return
    }

    val openDocument = rememberPublishedDocumentOpener()
    // agreed mirrors the checkbox. It and the two dialog flags live in remember, so they reset
    // whenever the gate leaves composition.
    var agreed by remember { mutableStateOf(false) }
    var agreeConfirmationOpen by remember { mutableStateOf(false) }
    var deletionOpen by remember { mutableStateOf(false) }
    val missingIds = legalState.missing.map { it.id }
    // Keyed on the ids of the missing documents. When that list changes, for example because a new
    // version appears, any earlier tick or open confirmation is cleared, so agreement applies only
    // to the current set.
    LaunchedEffect(missingIds) {
        agreed = false
        agreeConfirmationOpen = false
    }
    // Submitting requires that no submit, check or login request is in flight and that at least
    // one document is missing. An empty list is treated as still loading and is shown as a spinner
    // below.
    val submitEnabled = !legalState.submitting && !legalState.checking &&
        !login.busy && legalState.missing.isNotEmpty()
    // Back is always consumed. Outside a pending login the handler does nothing, so the user can
    // leave only by accepting, logging out or deleting the account.
    PlatformBackHandler(enabled = true, onBack = if (pendingLogin) onCancelLogin else ({}))
    // The dialog closes itself through the callback that clears deletionOpen.
    if (deletionOpen) AccountDeletionDialog(vm) { deletionOpen = false }
    // The confirming action ticks agreed and submits in one step. A user who pressed the main
    // button without ticking therefore still accepts explicitly. The action stays disabled under
    // the same submitEnabled rule as the main button.
    if (agreeConfirmationOpen) {
        AppConfirmationDialog(
            onDismissRequest = { agreeConfirmationOpen = false },
            title = { Text("确认同意协议") },
            text = {
                Text(
                    "点击同意即表示你已逐项阅读并同意当前生效的用户协议和隐私政策。" +
                        "Lumio 会记录你确认的协议版本和确认时间。",
                )
            },
            confirmButton = {
                ConfirmationButton(
                    onClick = {
                        agreeConfirmationOpen = false
                        agreed = true
                        vm.acceptRequiredLegalConsents()
                    },
                    enabled = submitEnabled,
                ) { Text("同意并继续") }
            },
            dismissButton = {
                ConfirmationButton(onClick = { agreeConfirmationOpen = false }) { Text("返回阅读") }
            },
            kind = ConfirmationKind.Security,
        )
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 20.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            BrandMarkOnLightImage(Modifier.size(48.dp))
            Spacer(Modifier.height(28.dp))
            Text("继续使用前，请确认最新协议", fontSize = 25.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(9.dp))
            Text(
                "协议更新后需要重新阅读并确认。Lumio 会记录你确认的版本和时间。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            Spacer(Modifier.height(24.dp))

            // While the list is empty, a fixed 100dp box holds the spinner so the layout below
            // does not jump when documents arrive.
            if (legalState.missing.isEmpty()) {
                Box(Modifier.fillMaxWidth().height(100.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.5.dp)
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each card opens its published document by documentType through the opener
                    // remembered above. Only the title is shown.
                    legalState.missing.forEach { document ->
                        Surface(
                            Modifier
                                .fillMaxWidth()
                                .clickable { openDocument(document.documentType) },
                            shape = AppCorners.card,
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.62f),
                        ) {
                            Text(document.title)
                        }
                    }
                }
            }

            // A consent error also offers logout, since this screen otherwise cannot be dismissed.
            legalState.error?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = vm::logout,
                    modifier = Modifier.boundedActionWidth().align(Alignment.CenterHorizontally),
                    shape = AppCorners.control,
                ) { Text("退出") }
                Spacer(Modifier.height(12.dp))
            }

            // The whole row toggles agreed, but only while submitEnabled, so the tick cannot
            // change during a submit or check.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(AppCorners.card)
                    .clickable(enabled = submitEnabled) { agreed = !agreed }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Draws a filled primary circle with a white check when agreed, and otherwise a
                // surface-coloured circle with a faded outline.
                Box(
                    Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(if (agreed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface)
                        .border(
                            1.5.dp,
                            if (agreed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.62f),
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    if (agreed) {
                        Icon(
                            Icons.Default.Check,
                            contentDescription = null,
                            Modifier.size(15.dp),
                            tint = Color.White,
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                Text("我已逐项阅读并同意以上当前生效协议", fontSize = 13.sp)
            }
            Spacer(Modifier.height(8.dp))
            // Without a tick, the button opens the confirmation dialog instead of submitting. With
            // a tick, acceptance goes straight to the view model. The colours change with agreed
            // only to signal the state; the enabled rule is the same either way.
            Button(
                onClick = {
                    if (agreed) vm.acceptRequiredLegalConsents() else agreeConfirmationOpen = true
                },
                modifier = Modifier.boundedActionWidth().height(52.dp).align(Alignment.CenterHorizontally),
                enabled = submitEnabled,
                shape = AppCorners.control,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (agreed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = if (agreed) Color.White else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
                    disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                ),
            ) {
                // During submission a spinner replaces the label. The button is disabled then as
                // well, because submitEnabled checks submitting.
                if (legalState.submitting) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                } else {
                    Text("同意并继续", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // The label and the action depend on pendingLogin: either cancel the login flow or
                // log out of the account. The button is disabled only while a submit is running.
                TextButton(
                    onClick = { if (pendingLogin) onCancelLogin() else vm.logout() },
                    enabled = !legalState.submitting,
                    shape = AppCorners.control,
                ) { Text(if (pendingLogin) "取消登录" else "退出登录") }
                // Account deletion is offered only to a signed-in account, never during a pending
                // login.
                if (!pendingLogin) {
                    TextButton(
                        onClick = { deletionOpen = true },
                        enabled = !legalState.submitting,
                        shape = AppCorners.control,
                    ) { Text("删除账号") }
                }
            }
        }
    }
}
