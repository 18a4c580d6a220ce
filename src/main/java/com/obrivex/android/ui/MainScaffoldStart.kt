package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Stands in for the full shell in MainScaffold.kt (out of the build until AppViewModel compiles);
 * delete this file when that one comes in. The app's shell: the bottom navigation of [Tab] and the
 * selected tab's page. Each tab's screen
 * joins it as its part comes into the build. [onTopControlsDarkIconsChanged] is for the pages that
 * change the status-bar tone.
 */
@Composable
fun MainScaffold(onTopControlsDarkIconsChanged: (Boolean) -> Unit) {
    val vm: AppViewModel = viewModel()
    var tab by rememberSaveable { mutableStateOf(Tab.Home) }
    var loginVisible by remember { mutableStateOf(false) }
    var searchVisible by remember { mutableStateOf(false) }
    var creatorVisible by remember { mutableStateOf(false) }
    val requestLogin = { loginVisible = true }
    val home = { tab = Tab.Home }
    Scaffold(
        bottomBar = {
            NavigationBar {
                Tab.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = tab == entry,
                        onClick = { tab = entry },
                        icon = { Icon(entry.icon, contentDescription = null) },
                        label = { Text(entry.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val page = Modifier.fillMaxSize()
            when (tab) {
                Tab.Discover -> RealDiscoverScreen(vm, page, 0.dp, true, true, {}, { searchVisible = true }, {}, 0L, false, {})
                Tab.Ranking -> RankingScreen(page, 0.dp, { searchVisible = true }, {}, home)
                Tab.Community -> CommunityScreen(vm, page, 0.dp, requestLogin, {}, home, false, true, 0L, {})
                Tab.More -> rememberMoreDashboardState(vm, true).let { more ->
                    MoreScreen(
                        more.directUnreadCount + more.notificationUnreadCount, 0.dp, {}, { searchVisible = true }, { tab = Tab.Ranking }, {}, { creatorVisible = true },
                        { tab = Tab.Messages }, {}, false, false, true, more, { tab = Tab.Messages }, {}, {}, { tab = Tab.Discover },
                        {}, {}, {}, more.retryFeatured, more.retryMessages, requestLogin,
                    )
                }
                Tab.Messages -> MessagesScreen(vm, page, requestLogin, 0.dp, false, null, vm::closeDirectConversation, {}, false, { _, _ -> false }, home, null)
                else -> Unit
            }
            if (searchVisible) StoreSearchScreen(vm, { searchVisible = false }, {}, {})
            if (creatorVisible) CreatorStudioScreen(
                vm, vm.loggedIn.collectAsState().value, vm.profile.collectAsState().value, CreatorStudioSection.Overview,
                { creatorVisible = false }, requestLogin, {}, {}, {}, { _, _ -> },
            )
            if (loginVisible) LoginScreen(vm, { loginVisible = false }, { loginVisible = false })
            WorkPlayerHost(vm.workPlayer)
        }
    }
}
