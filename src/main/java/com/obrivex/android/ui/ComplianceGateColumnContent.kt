/*
 * Renders the guardian section of the compliance gate as one padded column: a heading, a note
 * giving the guardian minimum age from the rules, a name field, an ID-number field and a consent
 * checkbox. The three MutableState holders belong to the caller. Each input writes straight back
 * into its holder, so the caller always reads the latest values and recomposition shows them.
 * canEnter turns all three inputs on or off together, while the text lines stay visible.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.ComplianceAgeRules

private class ComplianceGateColumnContent(
    private val rules: ComplianceAgeRules,
    private val canEnter: Boolean,
    private val guardianName: MutableState<String>,
    private val guardianNumber: MutableState<String>,
    private val guardianAgreed: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("监护人信息", style = MaterialTheme.typography.titleSmall)
            // The age is read from rules.guardianMinimumAge on every composition, so the note
            // follows whatever rules object is passed in.
            Text("监护人须达到${rules.guardianMinimumAge}周岁", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = guardianName.value,
                onValueChange = { guardianName.value = it.take(64) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canEnter,
                singleLine = true,
                label = { Text("监护人姓名") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next, autoCorrectEnabled = false),
                shape = AppCorners.control,
            )
            OutlinedTextField(
                value = guardianNumber.value,
                onValueChange = { guardianNumber.value = it.trim().take(18) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canEnter,
                singleLine = true,
                label = { Text("监护人证件号码") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
                shape = AppCorners.control,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The checkbox is independent of both fields, so it can be checked while the name
                // and number are still empty.
                Checkbox(
                    checked = guardianAgreed.value,
                    onCheckedChange = { guardianAgreed.value = it },
                    enabled = canEnter,
                )
                Text(
                    text = "监护人同意核验本人及被监护人的实名信息",
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
            }
        }
    }
}
