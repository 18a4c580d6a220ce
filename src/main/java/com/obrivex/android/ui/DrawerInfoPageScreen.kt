package com.obrivex.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The side menu's About page (the Contact page is ContactFeedbackScreen): what the product is, its
 * features, the FAQ, and the version with the filing number when the build has one.
 */
@Composable
internal fun DrawerInfoPageScreen(page: DrawerInfoPage, onClose: () -> Unit) {
    val identity = rememberPlatformAppIdentity()
    SubPage(if (page == DrawerInfoPage.About) "关于我们" else "联系与反馈", onClose) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
            Text("产品介绍", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = conceptInk)
            ComposableSingletons.MainScaffoldKt.lambda_16(this)
            Text("核心能力", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = conceptInk, modifier = Modifier.padding(top = 16.dp))
            ComposableSingletons.MainScaffoldKt.lambda_17(this)
            Text("常见问题", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = conceptInk, modifier = Modifier.padding(top = 16.dp))
            ComposableSingletons.MainScaffoldKt.lambda_15(this)
            Text("${identity.name} ${identity.versionName}", color = creatorMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 24.dp))
            identity.filingNumber?.let { Text(it, color = creatorMuted, fontSize = 12.sp) }
        }
    }
}
