package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A question of the About page's FAQ with its answer below. */
@Composable
fun DrawerFaqItem(question: String, answer: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(question, fontWeight = FontWeight.SemiBold, color = conceptInk, fontSize = 15.sp)
        Text(answer, color = creatorMuted, fontSize = 13.sp, lineHeight = 20.sp)
    }
}

@Composable
fun DrawerInfoParagraph(text: String) {
    Text(text, color = conceptInk, fontSize = 14.sp, lineHeight = 22.sp, modifier = Modifier.padding(vertical = 4.dp))
}

@Composable
fun DrawerFeaturePoint(icon: ImageVector, title: String, body: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, contentDescription = null, tint = conceptOrange, modifier = Modifier.size(22.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, color = conceptInk, fontSize = 15.sp)
            Text(body, color = creatorMuted, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }
}

@Composable
fun DrawerInfoDivider() {
    HorizontalDivider(Modifier.padding(start = 34.dp))
}
