/*
 * Defines the fixed table of forty sprite emoji and the bracketed text tokens that stand for them.
 * wovoonEmojiMatches finds known tokens in a string. WovoonEmojiText uses those matches to swap
 * each token for an inline image. WovoonEmojiPanel shows the same table as a tappable grid.
 * WovoonEmojiImage draws every emoji by cropping one cell from a single shared sprite sheet.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.wovoon_emoji_v1
import org.jetbrains.compose.resources.imageResource
import kotlin.math.roundToInt

/**
 * index is the emoji's position in WovoonEmojis and picks its sprite cell; token is the exact text
 * that stands for it.
 */
internal data class WovoonEmoji(val index: Int, val label: String) {
    val token: String get() = "[无丸$label]"
}

/**
 * List order sets both the sprite cell and the panel section, so reordering or inserting labels
 * shifts which image each token shows.
 */
internal val WovoonEmojis = listOf(
    "微笑", "大笑", "笑哭", "偷笑", "害羞",
    "比心", "亲亲", "心动", "期待", "委屈",
    "大哭", "生气", "震惊", "疑问", "无语",
    "思考", "困困", "睡觉", "眩晕", "尴尬",
    "调皮", "得意", "酷酷", "加油", "庆祝",
    "抱抱", "感谢", "抱歉", "再见", "吃瓜",
    "太阳", "月亮", "玫瑰", "点赞", "OK",
    "爱心", "牵手", "星星", "礼物", "礼花",
).mapIndexed { index, label -> WovoonEmoji(index, label) }

/**
 * Labels are distinct, so each token maps to exactly one emoji.
 */
private val emojiByToken = WovoonEmojis.associateBy { it.token }
/**
 * Matches "[无丸" plus one to eight characters that are not brackets or line breaks, then "]". It
 * can match tokens that are not in the table.
 */
internal val WovoonEmojiPattern = Regex("""\[无丸[^\[\]\r\n]{1,8}]""")

/**
 * Keeps only matches whose text is a known token, in text order and without overlaps, so unknown
 * bracketed text is left as ordinary text.
 */
internal fun wovoonEmojiMatches(text: String): List<Pair<IntRange, WovoonEmoji>> =
    WovoonEmojiPattern.findAll(text)
        .mapNotNull { emojiByToken[it.value]?.let { emoji -> it.range to emoji } }
        .toList()

@Composable
internal fun WovoonEmojiImage(
    emoji: WovoonEmoji,
    modifier: Modifier = Modifier,
) {
    val sheet = imageResource(Res.drawable.wovoon_emoji_v1)
    // Keyed on the sheet and the index so the cropping painter is rebuilt only when either
    // changes. The 1×1 intrinsic size lets the modifier alone decide the drawn size.
    val painter = remember(sheet, emoji.index) {
        object : Painter() {
            override val intrinsicSize: Size = Size(1f, 1f)

            override fun DrawScope.onDraw() {
                // Cells run five per row. For index 12: column 2, row 2, so the crop starts at
                // width*2/5 and 15 + 2*190 = 395 px down.
                val column = emoji.index % 5
                val row = emoji.index / 5
                // Left and right edges are both computed from the full width before integer
                // division, so rounding never leaves gaps between columns.
                val sourceLeft = sheet.width * column / 5
                val sourceRight = sheet.width * (column + 1) / 5

                // Sheet cells are a fifth of the sheet wide and 190 px tall, starting 15 px from the top.
                drawImage(
                    image = sheet,
                    srcOffset = IntOffset(sourceLeft, 15 + row * 190),
                    srcSize = IntSize(sourceRight - sourceLeft, 190),
                    dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                )
            }
        }
    }
    Image(painter = painter, contentDescription = emoji.label, modifier = modifier)
}

@Composable
internal fun WovoonEmojiPanel(
    large: Boolean,
    height: Dp,
    onChoose: (WovoonEmoji) -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(58.dp),
        modifier = Modifier.fillMaxWidth().height(height).semantics { contentDescription = "表情与道具" },
        contentPadding = PaddingValues(bottom = 12.dp),
    ) {
        // The first 30 emoji form the first section and the remaining 10 form the second. Each
        // title spans a whole grid row.
        listOf("无丸表情" to WovoonEmojis.take(30), "常用道具" to WovoonEmojis.drop(30)).forEach { (title, list) ->
            item(key = title, span = { GridItemSpan(maxLineSpan) }) {
                WovoonEmojiSectionTitle(title)
            }
            // Tokens are unique and start with "[", so their keys never collide with the section
            // title keys.
            items(list.size, key = { list[it].token }) { index ->
                WovoonEmojiPanelItem(list[index], large, onChoose)
            }
        }
    }
}

@Composable
internal fun WovoonEmojiText(
    content: String,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    large: Boolean = false,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    // Only text content is a key; the large flag affects styling, not the matches.
    val matches = remember(content) { wovoonEmojiMatches(content) }
    val annotated = remember(content) {
        buildAnnotatedString {
            var cursor = 0
            // For "hi[无丸微笑]!", this appends "hi", then an inline slot whose id and alternate text
            // are the token, then "!".
            matches.forEach { (range, emoji) ->
                append(content.substring(cursor, range.first))
                appendInlineContent(emoji.token, emoji.token)
                cursor = range.last + 1
            }
            append(content.substring(cursor))
        }
    }
    // Built from distinct emoji because a repeated token reuses one id. The size follows large,
    // 34sp or 22sp.
    val inlineContent = matches.map { it.second }.distinct().associate { emoji ->
        val size = (if (large) 34 else 22).sp
        emoji.token to InlineTextContent(
            Placeholder(size, size, PlaceholderVerticalAlign.Center),
        ) {
            WovoonEmojiImage(emoji, Modifier.fillMaxSize())
        }
    }
    Text(
        text = annotated,
        modifier = modifier,
        color = WorkCommentColors.body,
        fontSize = (if (large) 17 else 16).sp,
        fontWeight = if (large) FontWeight(450) else FontWeight.Normal,
        lineHeight = (if (large) 26 else 24).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
        inlineContent = inlineContent,
        onTextLayout = onTextLayout,
    )
}

@Composable
private fun WovoonEmojiSectionTitle(title: String) {
    Text(title, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
}

@Composable
private fun WovoonEmojiPanelItem(emoji: WovoonEmoji, large: Boolean, onChoose: (WovoonEmoji) -> Unit) {
    // The click area sits outside the padding, so the 6dp border is clickable too.
    WovoonEmojiImage(emoji, Modifier.clickable { onChoose(emoji) }.padding(6.dp).size(if (large) 46.dp else 34.dp))
}
