/*
 * Connects Compose to the system document picker and document creator, so a caller can import a
 * backup file as text or export a string to a file the user chooses.
 * rememberWorkDetailsBackupFiles keeps remembered state (an alive flag, a picking flag, pending
 * generations and the export payload) that the returned object's importFile/exportFile share with
 * the two activity-result callbacks. A call begins a generation with DetailsBackupRequest, reports
 * busy(true) and opens a picker. Its callback claims that generation, does the I/O on
 * Dispatchers.IO in the composition's scope, reports the outcome and finishes the generation.
 * Disposal clears the state, so late results are dropped.
 */
package com.obrivex.android.ui

import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun rememberWorkDetailsBackupFiles(
    onRead: (String) -> Unit,
    onError: (String) -> Unit,
    onBusy: (Boolean) -> Unit,
    onExported: () -> Unit
): WorkDetailsBackupFiles {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the launcher callbacks and coroutines, which are created once,
    // call the latest lambdas passed in on recomposition rather than those from the first
    // composition.
    val read by rememberUpdatedState(onRead)
    val failed by rememberUpdatedState(onError)
    val busy by rememberUpdatedState(onBusy)
    val exported by rememberUpdatedState(onExported)
    // Set false on disposal; callbacks and finally blocks check it, so no work starts and
    // busy(false) is not reported after the caller has left composition.
    val alive = remember { mutableStateOf(true) }
    val pendingExport = remember { mutableStateOf<String?>(null) }
    val fileRequests = remember { DetailsBackupRequest() }
    val pendingFileRequest = remember { mutableStateOf<Long?>(null) }
    val exportRequest = remember { mutableStateOf<Long?>(null) }
    // Shared by import and export, so only one picker or file operation is in flight at a time.
    val picking = remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        onDispose {
            alive.value = false
            pendingExport.value = null
            fileRequests.dispose()
            pendingFileRequest.value = null
            exportRequest.value = null
        }
    }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        val generation = pendingFileRequest.value
        // The result is handled only while alive and only if fileRequests.claim accepts the
        // generation recorded when the picker was opened.
        if (!alive.value || !fileRequests.claim(generation)) return@rememberLauncherForActivityResult
        scope.launch {
            try {
                // A null uri means the picker was dismissed; nothing is read and only the finally
                // cleanup runs.
                if (uri != null) {
                    val raw = withContext(Dispatchers.IO) {
                        val input = context.contentResolver.openInputStream(uri)
                            ?: throw IllegalStateException("无法读取备份文件")
                        input.use { stream ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(8192)
                            while (true) {
                                // Lets cancellation of the scope stop a long read between
                                // 8192-byte chunks.
                                ensureActive()
                                val read = stream.read(buffer)
                                if (read < 0) break
                                // Checked before writing, so the buffer never grows past
                                // DETAILS_BACKUP_LIMIT; if it holds limit minus 100 bytes and read
                                // returns 8192, the import fails.
                                if (output.size() + read > DETAILS_BACKUP_LIMIT) {
                                    throw IllegalStateException("备份文件不能超过 16 MB")
                                }
                                output.write(buffer, 0, read)
                            }
                            // Strict UTF-8 decoding throws on malformed bytes, which the Exception
                            // catch reports through onError instead of passing on replacement
                            // characters.
                            output.toByteArray().decodeToString(throwOnInvalidSequence = true)
                        }
                    }
                    ensureActive()
                    read(raw)
                }
            } catch (cause: CancellationException) {
                // Rethrowing keeps the coroutine cancelled instead of reporting cancellation as a
                // read error; finally still runs.
                throw cause
            } catch (cause: Exception) {
                failed(cause.message ?: "备份读取失败，当前修改已保留")
            } finally {
                // Runs after success, failure and cancellation alike, so the next import or export
                // is not blocked.
                fileRequests.finish(generation)
                pendingFileRequest.value = null
                picking.value = false
                if (alive.value) busy(false)
            }
        }
    }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        val raw = pendingExport.value
        val generation = exportRequest.value
        if (!alive.value || !fileRequests.claim(generation)) return@rememberLauncherForActivityResult

        scope.launch {
            var written = false
            try {
                if (uri != null && raw != null) {
                    withContext(Dispatchers.IO) {
                        // Mode "wt" truncates existing content, so a shorter backup leaves no old
                        // trailing bytes.
                        val output = context.contentResolver.openOutputStream(uri, "wt")
                            ?: throw IllegalStateException("无法写入备份文件")
                        output.use {
                            it.write(raw.encodeToByteArray())
                            it.flush()
                        }
                    }
                    ensureActive()
                    // Set only after ensureActive passes, so cancellation right after the write
                    // still counts as unwritten.
                    written = true
                    exported()
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                failed(cause.message ?: "备份导出失败，请换一个位置重试")
            } finally {
                // A created document that was not fully written is removed again
                if (!written && uri != null) {
                    // NonCancellable lets the delete run while the coroutine is being cancelled;
                    // runCatching keeps a failed delete from replacing the original exception.
                    withContext(NonCancellable + Dispatchers.IO) {
                        runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }
                    }
                }
                fileRequests.finish(generation)
                exportRequest.value = null
                pendingExport.value = null
                picking.value = false
                if (alive.value) busy(false)
            }
        }
    }
    return object : WorkDetailsBackupFiles {
        override fun importFile() {
            if (picking.value || !alive.value) return
            // A null from begin drops the request without opening a picker.
            val generation = fileRequests.begin() ?: return
            pendingFileRequest.value = generation
            picking.value = true
            busy(true)
            try {
                importLauncher.launch(
                    arrayOf("application/json", "text/plain", "application/octet-stream")
                )
            } catch (_: Exception) {
                // If launch throws, the callback never fires, so the state is unwound here as the
                // callback's finally would.
                fileRequests.finish(pendingFileRequest.value)
                pendingFileRequest.value = null
                picking.value = false
                busy(false)
                failed("无法打开文件选择器")
            }
        }

        override fun exportFile(filename: String, content: String) {
            if (picking.value || !alive.value) return
            val generation = fileRequests.begin() ?: return
            exportRequest.value = generation
            // Kept in state because the CreateDocument callback receives only the uri.
            pendingExport.value = content
            picking.value = true
            busy(true)
            try {
                exportLauncher.launch(filename)
            } catch (_: Exception) {
                fileRequests.finish(exportRequest.value)
                exportRequest.value = null
                pendingExport.value = null
                picking.value = false
                busy(false)
                failed("无法打开文件保存器")
            }
        }
    }
}
