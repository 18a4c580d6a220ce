/*
 * Renders a two-tab panel: one tab lists ways to join group chats, with a switchable QR image, and
 * the other is a feedback form that validates input and starts submission. The caller hoists every
 * piece of screen state as a State or MutableState and passes it in through the constructor.
 * Composition reads that state, and click handlers write it back, so each change recomposes the
 * panel. On the feedback tab a non-blank receipt shows a success view in place of the form. A
 * valid submit sets sending and launches submitFeedback on the given scope, handing it the same
 * state holders.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.FeedbackImage
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.creator_qq_group
import com.obrivex.android.resources.official_qq_group
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

/**
 * Holds no state of its own: every constructor parameter is either a colour, a callback, the view
 * model, or a shared state holder that is read during composition and written from click handlers.
 * The tab value is expected to be 0 or 1, and creatorGroup picks which group image and texts
 * appear on tab 0.
 */
internal class ContactFeedbackColumnContent(
    private val orange: Color,
    private val receipt: MutableState<String>,
    private val description: MutableState<String>,
    private val phone: MutableState<String>,
    private val qq: MutableState<String>,
    private val loggedIn: State<Boolean>,
    private val onRequestLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val tab: MutableState<Int>,
    private val creatorGroup: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
    private val sending: MutableState<Boolean>,
    private val imagePicker: ImageAttachPicker,
    private val images: MutableState<List<FeedbackImage>>,
    private val preview: MutableState<FeedbackImage?>,
    private val error: MutableState<String>,
) {
    /**
     * Being an invoke operator, an instance is called like a composable function, and each call
     * rebuilds the column from the current state values.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The selected index comes straight from tab.value, so a value outside 0..1 selects
            // none of the tabs built below.
            TabRow(
                selectedTabIndex = tab.value,
                containerColor = Color.White,
                contentColor = orange,
            ) {
                // List order defines the tab indices: index 0 is the group tab that the branch
                // below tests for, and index 1 falls through to the feedback views.
                listOf("加入群聊", "意见反馈").forEachIndexed { index, title ->
                    Tab(
                        selected = tab.value == index,
                        onClick = { tab.value = index },
                        text = { Text(title) },
                    )
                }
            }
            // Three views share this slot: tab 0 shows the group content, and any other tab shows
            // the success view while receipt is non-blank, otherwise the form.
            if (tab.value == 0) {
                Text(
                    "和我们一起，交流灵感，分享收获",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "加入 Examplo 官方交流群",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                Row(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both chips are driven by the single creatorGroup flag, so they are mutually
                    // exclusive, and tapping the chip that is already selected writes the same
                    // value again.
                    FilterChip(
                        selected = creatorGroup.value,
                        onClick = { creatorGroup.value = true },
                        label = { Text("创作者Q群") },
                    )
                    FilterChip(
                        selected = !creatorGroup.value,
                        onClick = { creatorGroup.value = false },
                        label = { Text("官方②群") },
                    )
                }
                // The drawable and the content description are chosen by the same flag, so the
                // spoken description always matches the QR image shown.
                Image(
                    painter = painterResource(
                        if (creatorGroup.value) Res.drawable.creator_qq_group else Res.drawable.official_qq_group,
                    ),
                    contentDescription = if (creatorGroup.value) "创作者群二维码，群号1000000001" else "Examplo①群二维码，群号1000000002",
                    modifier = Modifier.align(Alignment.CenterHorizontally).fillMaxWidth().height(260.dp),
                    contentScale = ContentScale.Fit,
                )
                Text(
                    if (creatorGroup.value) "创作者Q群需审核；复制群号，在 QQ 中搜索申请加入" else "复制群号，在 QQ 中搜索加入",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                // The clipboard manager is only passed through here, and the copy behaviour lives
                // in ContactFeedbackClipboardContent.
                Surface(shape = AppCorners.card, color = Color.White) {
                    ContactFeedbackClipboardContent(clipboard = clipboard)
                }
                // Each Triple is destructured into icon, title and subtitle, and every entry
                // produces one row with an orange icon beside two lines of text.
                listOf(
                    Triple(Icons.Outlined.BarChart, "开发进度", "功能更新与后续开发计划"),
                    Triple(Icons.Outlined.EmojiEvents, "活动比赛", "活动预告与赛事参与资讯"),
                    Triple(Icons.Outlined.CardGiftcard, "专属群福利", "不定期红包奖励、专属奖励等"),
                    Triple(Icons.Outlined.ChatBubbleOutline, "问题反馈", "疑问解答，及时回应"),
                ).forEach { (icon, title, subtitle) ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Icon(icon, null, Modifier.size(24.dp), tint = orange)
                        Column(verticalArrangement = Arrangement.Top) {
                            Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                subtitle,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
                HorizontalDivider()
                Text(
                    "欢迎新朋友，也欢迎每一个好建议",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            } else if (receipt.value.isNotBlank()) {
                // This view is reached only on the feedback tab while receipt holds a non-blank
                // value, and the receipt text is shown as the feedback number.
                Icon(Icons.Outlined.CheckCircle, null, Modifier.align(Alignment.CenterHorizontally).size(48.dp), tint = orange)
                Text("反馈已提交", fontSize = 21.sp, fontWeight = FontWeight.Bold)
                Text("感谢你的建议，我们会尽快查看。", fontSize = 14.sp)
                Text("反馈编号：${receipt.value}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                // Clearing receipt returns to the form, but description, contact fields and images
                // are not reset here, so any values still held in those states reappear.
                TextButton(
                    onClick = { receipt.value = "" },
                    shape = AppCorners.control,
                ) { Text("继续反馈") }
            } else {
                Text("告诉我们遇到的问题或你的建议", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // A change that would exceed 1000 characters is dropped entirely rather than
                // truncated. For example, pasting 1200 characters into an empty field leaves it
                // empty, unlike the phone field, which keeps a prefix.
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { if (it.length <= 1_000) description.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sending.value,
                    label = { Text("问题描述") },
                    placeholder = { Text("请简要说明截屏时的情况……") },
                    supportingText = { Text("${description.value.length}/1000") },
                    maxLines = 10,
                    minLines = 6,
                )
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "上传图片（选填）",
                            modifier = Modifier.weight(1f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // The counter reads the list size on each composition, so it follows
                        // additions from the picker and removals below.
                        Text("${images.value.size}/5", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    if (images.value.isNotEmpty()) {
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each thumbnail opens the preview by storing its image in preview,
                            // and its remove button filters by reference with !==. Only that
                            // instance is removed, even if another entry holds equal data.
                            images.value.forEachIndexed { index, image ->
                                Column(
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // Coil loads the thumbnail from the raw bytes and crops it to
                                    // fill an 88dp square.
                                    AsyncImage(
                                        model = image.bytes,
                                        contentDescription = "查看第 ${index + 1} 张反馈图片",
                                        modifier = Modifier.size(88.dp).clip(AppCorners.card).clickable { preview.value = image },
                                        contentScale = ContentScale.Crop,
                                    )
                                    TextButton(
                                        onClick = { images.value = images.value.filter { it !== image } },
                                        enabled = !sending.value,
                                        shape = AppCorners.control,
                                    ) { Text("移除") }
                                }
                            }
                        }
                    }
                    // The button is disabled while sending or once five images are attached. For
                    // example, at 4 images it is still enabled, and at 5 it is disabled.
                    OutlinedButton(
                        onClick = { imagePicker.pickFromGallery() },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !sending.value && images.value.size < 5,
                        shape = AppCorners.control,
                    ) {
                        Icon(Icons.Outlined.Photo, null)
                        Spacer(Modifier.width(8.dp))
                        Text(if (images.value.isEmpty()) "上传图片" else "继续上传图片")
                    }
                    Text(
                        "支持 PNG、JPG，最多 5 张，每张不超过 5MB",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
                // take(32) keeps the first 32 characters of longer input, so a 40-character paste
                // becomes 32. That matches the upper bound of the phone pattern checked on submit.
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = { phone.value = it.take(32) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sending.value,
                    label = { Text("手机号（选填）") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                // take(20) caps the QQ field at 20 characters, which is also the longest value the
                // submit pattern accepts, 1 + 19 digits.
                OutlinedTextField(
                    value = qq.value,
                    onValueChange = { qq.value = it.take(20) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sending.value,
                    label = { Text("QQ号（选填）") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Text(
                    "联系方式仅用于跟进本次反馈。提交时会关联你的登录账号。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                // The error text persists until the next submit tap recomputes it, and editing the
                // fields does not clear it.
                if (error.value.isNotBlank()) {
                    Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
                // Tapping while logged out only requests login: validation is skipped and the
                // previous error stays on screen.
                Button(
                    onClick = {
                        if (!loggedIn.value) {
                            onRequestLogin()
                            return@Button
                        }
                        // Description is required; phone and QQ are validated only when filled in.
                        error.value = when {
                            // The when stops at the first failing rule, so a blank description
                            // hides any phone or QQ error.
                            description.value.isBlank() -> "请填写问题描述"
                            // The trimmed phone must be 5 to 32 characters drawn from digits,
                            // plus, space, parentheses and hyphen. For example, "12345" passes,
                            // while "1234" fails for being too short.
                            phone.value.isNotBlank() && !Regex("[+0-9 ()-]{5,32}").matches(phone.value.trim()) -> "请填写有效的手机号，或留空"
                            // The trimmed QQ value must start with 1–9 followed by 4 to 19 digits,
                            // so 5 to 20 digits in total. For example, "12345" passes, but "01234"
                            // fails.
                            qq.value.isNotBlank() && !Regex("[1-9][0-9]{4,19}").matches(qq.value.trim()) -> "请填写有效的 QQ 号，或留空"
                            else -> ""
                        }
                        if (error.value.isBlank() && !sending.value) {
                            // Setting sending before launch disables the button and inputs right
                            // away, and the extra !sending check stops a second launch from a tap
                            // that lands before recomposition. Nothing in this class sets sending
                            // back to false, so submitFeedback receives the holder.
                            sending.value = true
                            scope.launch {
                                // The state holders themselves are passed, not their values, so
                                // submitFeedback can write receipt, error and sending back into
                                // this screen.
                                submitFeedback(vm, description, phone, qq, images, receipt, error, sending)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = !sending.value,
                    shape = AppCorners.control,
                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.White),
                ) { Text(if (!loggedIn.value) "登录后提交" else if (sending.value) "提交中" else "提交反馈") }
            }
        }
    }
}
