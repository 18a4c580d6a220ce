/*
 * Backs `KeyValueStore` with SharedPreferences. Plain values are stored as they are, and sensitive
 * ones are encrypted with an AES-GCM key held in the Android keystore. A sensitive value is saved
 * as the prefix plus Base64 of the 12-byte IV followed by the ciphertext. The lenient reader
 * migrates plaintext and deletes entries it cannot decrypt, while the strict reader reports any
 * problem as one IllegalStateException. Sensitive writes and removals use commit so the result is
 * known at once.
 */
package com.obrivex.android.platform

import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

internal class AndroidKeyValueStore(
    private val prefs: SharedPreferences
) : KeyValueStore {
    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    override fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    override fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    override fun getSensitiveString(key: String): String? {
        val encoded = prefs.getString(key, null) ?: return null
        if (!encoded.startsWith(ENC_PREFIX)) {
            // 存量明文：迁移为加密存储，失败则删除并视为无凭证。
            return runCatching {
                putSensitiveString(key, encoded)
                encoded
            }.getOrElse {
                prefs.edit().remove(key).commit()
                null
            }
        }
        return runCatching {
            val packed = Base64.decode(encoded.removePrefix(ENC_PREFIX), Base64.NO_WRAP)
            // A valid payload is the 12-byte IV plus the ciphertext with its tag. Anything of 12
            // bytes or fewer fails here and falls into the removal branch below.
            require(packed.size > IV_BYTES)
            val iv = packed.copyOfRange(0, IV_BYTES)
            val cipherText = packed.copyOfRange(IV_BYTES, packed.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The code expects a 128-bit tag. A wrong key or altered bytes make `doFinal` throw,
            // which also leads to removal.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, iv))
            cipher.doFinal(cipherText).decodeToString()
        }.getOrElse {
            // 密钥失效/密文损坏：删除该项并视为无凭证。
            prefs.edit().remove(key).commit()
            null
        }
    }

    /**
     * Unlike the lenient reader, this one never deletes or migrates. A missing key returns null.
     * Plaintext, a short payload, a failed decrypt or invalid UTF-8 all become the same exception
     * and leave the entry untouched.
     */
    override fun getSensitiveStringStrict(key: String): String? = try {
        prefs.getString(key, null)?.let {
            check(it.startsWith(ENC_PREFIX))
            val packed = Base64.decode(it.removePrefix(ENC_PREFIX), Base64.NO_WRAP)
            check(packed.size > IV_BYTES)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(128, packed.copyOfRange(0, IV_BYTES))
            )
            cipher.doFinal(packed.copyOfRange(IV_BYTES, packed.size)).decodeToString(
                throwOnInvalidSequence = true
            )
        }
    } catch (e: Exception) {
        throw IllegalStateException("安全凭证读取失败，请稍后重试")
    }

    override fun putSensitiveString(key: String, value: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher picks a random one, as `setRandomizedEncryptionRequired`
        // demands. That IV is read back from `cipher.iv` and stored first, so readers can split
        // the payload at `IV_BYTES`.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val encrypted = cipher.doFinal(value.encodeToByteArray())
        val packed = cipher.iv + encrypted
        val committed = prefs.edit().putString(
            key,
            ENC_PREFIX + Base64.encodeToString(packed, Base64.NO_WRAP)
        ).commit()
        // A failed commit throws, and the migration in `getSensitiveString` relies on this to fall
        // back to removal.
        if (!committed) throw IllegalStateException("安全凭证持久化失败")
    }

    override fun removeSensitiveString(key: String) {
        prefs.edit().remove(key).commit()
    }

    /**
     * Loads the keystore on every call and returns the key under the alias. The first time, it
     * generates an AES-GCM key with no padding, and every later read and write then uses that key.
     */
    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)
            ?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    private companion object {
        const val ENC_PREFIX = "v1:"
        const val KEY_ALIAS = "wovan.mobile.auth.v1"
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
    }
}
