/*
 * Holds the inputs for mainScaffoldContent58: connection and scan flags, resolution and version
 * strings, update progress, the install progress list, log files and many callbacks. Whenever it
 * is invoked as a Function2, it forwards them together with a Composer and an Int. Besides two
 * change ints it carries an extra $$default int, and its fields use a doubled dollar prefix that
 * is mapped back to the single-dollar parameter names at the call.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import java.io.File

internal class MainScaffoldLambda58(
    private val `$status`: Boolean,
    private val `$isScanning`: Boolean,
    private val `$currentResolution`: String,
    private val `$appVersion`: String,
    private val `$appUpdateVersion`: String,
    private val `$updateProgress`: Long,
    private val `$updateFiles`: List<APKWS.InstallProgress>,
    private val `$logFiles`: List<File>,
    private val `$onZoomClick`: () -> Unit,
    private val `$onTorChanged`: () -> Unit,
    private val `$onDntChanged`: () -> Unit,
    private val `$onShowResolutionChanged`: () -> Unit,
    private val `$onResolutionChanged`: () -> Unit,
    private val `$onBandwidthClick`: () -> Unit,
    private val `$onSetDiscoverySelection`: () -> Unit,
    private val `$onScanStart`: () -> Unit,
    private val `$onScanStop`: () -> Unit,
    private val `$onScanClick`: (String?) -> Unit,
    private val `$onConnectWifi`: () -> Unit,
    private val `$onCheckDevice`: () -> Unit,
    private val `$onUpdate`: () -> Unit,
    private val `$onCheckUpdate`: () -> Unit,
    private val `$onSettingsBack`: () -> Unit,
    private val `$$changed`: Int,
    private val `$$changed1`: Int,
    private val `$$default`: Int,
  ) : Function2<Composer, Int, Unit> {
  /**
   * p0 becomes composer and p1 becomes force, as in the other wrappers.
   */
  override operator fun invoke(p0: Composer, p1: Int) {
    // The three doubled-dollar fields go to changed, changed1 and default; because every argument
    // is passed by name, renaming a parameter on either side fails to compile rather than shifting
    // values into the wrong slot.
    mainScaffoldContent58(
      `$status` = `$status`, 
      `$isScanning` = `$isScanning`, 
      `$currentResolution` = `$currentResolution`, 
      `$appVersion` = `$appVersion`, 
      `$appUpdateVersion` = `$appUpdateVersion`, 
      `$updateProgress` = `$updateProgress`, 
      `$updateFiles` = `$updateFiles`, 
      `$logFiles` = `$logFiles`, 
      `$onZoomClick` = `$onZoomClick`, 
      `$onTorChanged` = `$onTorChanged`, 
      `$onDntChanged` = `$onDntChanged`, 
      `$onShowResolutionChanged` = `$onShowResolutionChanged`, 
      `$onResolutionChanged` = `$onResolutionChanged`, 
      `$onBandwidthClick` = `$onBandwidthClick`, 
      `$onSetDiscoverySelection` = `$onSetDiscoverySelection`, 
      `$onScanStart` = `$onScanStart`, 
      `$onScanStop` = `$onScanStop`, 
      `$onScanClick` = `$onScanClick`, 
      `$onConnectWifi` = `$onConnectWifi`, 
      `$onCheckDevice` = `$onCheckDevice`, 
      `$onUpdate` = `$onUpdate`, 
      `$onCheckUpdate` = `$onCheckUpdate`, 
      `$onSettingsBack` = `$onSettingsBack`, 
      `$changed` = `$$changed`, 
      `$changed1` = `$$changed1`, 
      `$default` = `$$default`, 
      `$composer` = p0, 
      `$force` = p1,
    )
  }
}
