/*
 * Renders an edition picker for a competition's awards list, with pagination below it. Content
 * looks up the current edition in the fetched editions and shows it inside a bordered surface.
 * That surface and a dropdown listing every edition share one open/closed state. Choosing an
 * edition writes its id to the navigation object and closes the menu. Changing the page writes the
 * new page and clears the edition, so the new page falls back to its first edition.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AwardEditions

internal class LazyItemContent(
    private val editions: AwardEditions?,
    private val shown: CompetitionPageContent,
    private val navigation: CompetitionNavigation,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A null editions object becomes an empty list, which leaves the menu with no rows and
        // currentEdition null.
        val items = editions?.items.orEmpty()
        // A blank id means no explicit choice, so the first edition counts as current: with
        // edition "" and items [A, B], A is used. A non-blank id that matches no item gives null,
        // so no row is highlighted.
        val currentEdition = if (shown.edition.isBlank()) {
            items.firstOrNull()
        } else {
            items.firstOrNull { it.id == shown.edition }
        }
        // Because the state is keyed on page and edition, a change to either recreates it as
        // false, closing the menu.
        val editionMenuState = remember(shown.awardsPage, shown.edition) {
            mutableStateOf(false)
        }
        // Writes through this delegate go to the same state object handed to ExpandableEditionRow,
        // so the row and the dropdown always agree on whether the menu is open.
        var editionMenuExpanded by editionMenuState
        // The constraints scope supplies maxWidth, which sizes the dropdown to the full width of
        // the picker.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFDFE2E8)),
            ) {
                ExpandableEditionRow(items, editionMenuState, currentEdition)
            }
            DropdownMenu(
                expanded = editionMenuExpanded,
                onDismissRequest = { editionMenuExpanded = false },
                modifier = Modifier
                    .width(maxWidth)
                    .heightIn(max = 360.dp),
                shape = RoundedCornerShape(14.dp),
                containerColor = Color.White,
            ) {
                items.forEachIndexed { index, edition ->
                    val selected = edition.id == currentEdition?.id
                    // Dividers go only between rows, never above the first one.
                    if (index > 0) {
                        HorizontalDivider(color = Color(0xFFE8E9EC))
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (selected) AppPalette.accent else Color.White)
                            .clickable {
                                navigation.edition = edition.id
                                // The menu is closed explicitly because choosing the
                                // already-current edition leaves the remember keys unchanged and
                                // would not reset the state.
                                editionMenuExpanded = false
                            }
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                text = edition.pickerTitle(),
                                color = if (selected) Color.White else AppPalette.textPrimary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 21.sp,
                            )
                            // The result date is shown under the title, turning white on the
                            // highlighted row.
                            Text(
                                text = edition.resultDate,
                                color = if (selected) Color.White else Color(0xFF626770),
                                fontSize = 12.sp,
                                lineHeight = 16.sp,
                            )
                        }
                        if (selected) {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = "当前期次",
                                tint = Color.White,
                            )
                        }
                    }
                }
            }
        }
        // hasMore is true only when editions is non-null and its flag is set. Clearing
        // navigation.edition on a page change lets the blank-id fallback above pick the new page's
        // first edition.
        CompetitionPagination(
            page = shown.awardsPage,
            hasMore = editions?.hasMore == true,
            onPageChange = { page ->
                navigation.awardsPage = page
                navigation.edition = ""
            },
        )
    }
}
