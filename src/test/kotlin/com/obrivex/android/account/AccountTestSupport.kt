package com.obrivex.android.account

import com.obrivex.android.MemoryStore
import com.obrivex.android.TestServer
import com.obrivex.android.platform.AuthStore
import com.obrivex.android.platform.GatewayClient
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.loadPlatformConfig

/** The platform client wired as runtime/AppRuntime wires it, signed in by SMS code at the stand-in. */
internal suspend fun signedInApi(phone: String): PlatformApi {
    val store = MemoryStore()
    val config = loadPlatformConfig(store, "test")
    val authStore = AuthStore(store, config.gw)
    val api = PlatformApi(config, GatewayClient(config), authStore)
    val (challengeId, _) = api.loginCaptcha(forSms = true)
    val code = api.sendPhoneCode(phone, challengeId, TestServer.server.auth.captchaAnswer(challengeId)!!)
    authStore.save(api.verifyPhoneLogin(phone, code), freshLogin = true)
    return api
}

/** A mainland identity number for the birth date yyyyMMdd, with its check digit. */
internal fun identityNumber(birth: String): String {
    val base = "110101${birth}123"
    val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    return base + "10X98765432"[base.indices.sumOf { (base[it] - '0') * weights[it] } % 11]
}
