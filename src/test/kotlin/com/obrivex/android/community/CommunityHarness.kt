package com.obrivex.android.community

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.obrivex.android.runtime.FakeAndroidKeyStore
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** The community tests' set-up: the compose rule (effects on [effectContext]), the test key store, and a fresh image loader per test. */
abstract class CommunityHarness(effectContext: CoroutineContext = EmptyCoroutineContext) {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext)

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @OptIn(coil3.annotation.DelicateCoilApi::class)
    @After
    fun tearDown() = coil3.SingletonImageLoader.reset()
}
