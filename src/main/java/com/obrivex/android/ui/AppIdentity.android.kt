/*
 * Builds the app's AppIdentity once per application context, combining its label, package name and
 * an MD5 hex digest of its sole signing certificate.
 */
package com.obrivex.android.ui

import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.security.MessageDigest

@Composable
fun rememberPlatformAppIdentity(): AppIdentity {
	val context = LocalContext.current.applicationContext
	return remember(context) {
		val signature = runCatching {
			// Android P and later read signingInfo; older releases use the deprecated signatures
			// field.
			val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
			// No signer or several signers throw here; runCatching then yields an empty digest.
			val signer = checkNotNull(signers?.singleOrNull()) { "Expected one current signer" }
			// Masking with 0xff keeps negative bytes as two hex digits, so -1 becomes ff.
			MessageDigest.getInstance("MD5").digest(signer.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
		}.getOrDefault("")
		AppIdentity(context.applicationInfo.loadLabel(context.packageManager).toString(), "1.3.41", 50, context.packageName, signature, "https://www.vendor.example", androidFilingNumber(context.packageName, signature, true))
	}
}
