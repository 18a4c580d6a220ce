package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.core.JsonValue
import kotlin.Pair

// Frame for the editor: top bar with back button, title and tools button, a divider,
// a scrolling content column and a bottom section.
@Composable
private fun WorkDetailsFrame(back: () -> Unit, tools: () -> Unit, bottom: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) { Surface(Modifier.fillMaxSize(), color = Color.White) { Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) { Row(Modifier.fillMaxWidth().heightIn(min=52.dp).padding(horizontal=8.dp), verticalAlignment = Alignment.CenterVertically) { AppBackButton(onClick = back); Text("编辑作品资料", fontSize=18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f)); IconButton(onClick = tools) { EditAction(null) } }; HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant); Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content); bottom() } } }

/**
 * Compose sees only this assignment, so changes made inside a list that was already stored are not
 * noticed by its readers. A new list has to be passed in for them to update.
 */
internal fun setJsonValues(state: androidx.compose.runtime.MutableState<List<JsonValue>>, values: List<JsonValue>) {
    state.value = values
}

/**
 * The text is not trimmed or checked, so an empty string is stored as is.
 */
private fun setText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

/**
 * Any Int is stored as given, with no range check against a list size.
 */
private fun setIndex(state: MutableIntState, value: Int) { state.intValue = value }

private fun setStringList(state: androidx.compose.runtime.MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setBackup(state: androidx.compose.runtime.MutableState<WorkDetailsBackup>, value: WorkDetailsBackup) { state.value = value }

/**
 * Pair is immutable, so changing either string means storing a new Pair.
 */
private fun setPair(state: androidx.compose.runtime.MutableState<Pair<String, String>>, value: Pair<String, String>) { state.value = value }

private fun setDescription(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setSubtitle(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setAuthor(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setCoverUrl(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setNote(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

/**
 * Writing intValue stores a primitive Int without boxing. There is no range check, so zero and
 * negative values are stored as given.
 */
internal fun setCount(state: MutableIntState, value: Int) { state.intValue = value }
