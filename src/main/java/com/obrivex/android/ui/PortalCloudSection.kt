/*
 * Shows a card listing saved cloud functions, one button per row of the resource data, plus a
 * button for a new one. A chosen entry is passed to chooseAction to fill the shared editor states,
 * unless unsaved edits exist.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obrivex.android.core.JsonValue
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.creator_cloud_art

@Composable
internal fun LazyItemScope.PortalCloudSection(ready: Boolean, resource: PortalResource, dirty: Boolean, editing: MutableState<Boolean>, name: MutableState<String>, code: MutableState<String>, baseline: MutableState<String>, event: MutableState<String>, replacement: MutableState<JsonValue?>, result: MutableState<String>) {
    PortalCard("已部署的云函数") {
        // While dirty is true, the picked row is only stored in replacement, and the editor states
        // are left as they are.
        PortalActions { rows(resource.data).forEach { action -> OutlinedButton(onClick = { if (dirty) replacement.value = action else editing.chooseAction(name, code, baseline, event, result, action) }, shape = AppCorners.control) { Text("${text(action, "name")}.js") } } }
        if (ready && rows(resource.data).isEmpty()) { CreatorArt(Res.drawable.creator_cloud_art, 160); PortalHint("还没有已保存的云函数。可在项目中让 AI 制作，或新建后台规则。") }
        // A new function is a row with an empty name and code, and it follows the same dirty rule
        // as the saved rows.
        if (ready) TextButton(onClick = { val action = fields("name" to "", "code" to ""); if (dirty) replacement.value = action else editing.chooseAction(name, code, baseline, event, result, action) }, shape = AppCorners.control) { Text("新建云函数") }
    }
}
