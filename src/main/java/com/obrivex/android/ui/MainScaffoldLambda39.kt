/*
 * Packages the view model, a status flag, the device State and a large group of MutableState flags
 * and strings into a no-argument Function0, so that calling it hands every one of them to
 * mainScaffoldContent39. The holders themselves are captured, not their current values, so the
 * called function sees whatever the states contain when the callback runs, not what they held when
 * the wrapper was built. Fields typed as plain State, such as showConnectDeviceDialog,
 * isCheckingDeviceUpdate and isConnectingDevice, are passed the same way but cannot be written
 * through their declared type.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class MainScaffoldLambda39(
    private val `$model`: AppViewModel,
    private val `$status`: Boolean,
    private val `$device`: State<Device?>,
    private val `$showWifi`: MutableState<Boolean>,
    private val `$showWifiDetail`: MutableState<Boolean>,
    private val `$showCasting`: MutableState<Boolean>,
    private val `$showLanContent`: MutableState<Boolean>,
    private val `$showSettings`: MutableState<Boolean>,
    private val `$screenDimmed`: MutableState<Boolean>,
    private val `$showConnectDeviceDialog`: State<Boolean>,
    private val `$showScanningDialog`: MutableState<Boolean>,
    private val `$showManualConnectDialog`: MutableState<Boolean>,
    private val `$showQuickConnecting`: MutableState<Boolean>,
    private val `$showConnectFailedDialog`: MutableState<Boolean>,
    private val `$connectFailedDeviceName`: MutableState<String>,
    private val `$connectFailedMessage`: MutableState<String>,
    private val `$showRemoteUpdateConfirm`: MutableState<Boolean>,
    private val `$showRemoteUpdateCheckFailed`: MutableState<Boolean>,
    private val `$showRemoteUpdateError`: MutableState<Boolean>,
    private val `$isCheckingDeviceUpdate`: State<Boolean>,
    private val `$isConnectingDevice`: State<Boolean>,
    private val `$onBack`: () -> Unit,
    private val `$handleDisconnect`: MutableState<Boolean>,
    private val `$showResolutionDialog`: MutableState<Boolean>,
    private val `$focusPending`: MutableState<Boolean>,
  ) : Function0<Unit> {
  /**
   * Takes no Composer, unlike the other wrappers here; status, model and onBack are plain values
   * fixed at construction, while each State holder is read at call time.
   */
  override operator fun invoke() {
    mainScaffoldContent39(
      `$model` = `$model`, 
      `$status` = `$status`, 
      `$device` = `$device`, 
      `$showWifi` = `$showWifi`, 
      `$showWifiDetail` = `$showWifiDetail`, 
      `$showCasting` = `$showCasting`, 
      `$showLanContent` = `$showLanContent`, 
      `$showSettings` = `$showSettings`, 
      `$screenDimmed` = `$screenDimmed`, 
      `$showConnectDeviceDialog` = `$showConnectDeviceDialog`, 
      `$showScanningDialog` = `$showScanningDialog`, 
      `$showManualConnectDialog` = `$showManualConnectDialog`, 
      `$showQuickConnecting` = `$showQuickConnecting`, 
      `$showConnectFailedDialog` = `$showConnectFailedDialog`, 
      `$connectFailedDeviceName` = `$connectFailedDeviceName`, 
      `$connectFailedMessage` = `$connectFailedMessage`, 
      `$showRemoteUpdateConfirm` = `$showRemoteUpdateConfirm`, 
      `$showRemoteUpdateCheckFailed` = `$showRemoteUpdateCheckFailed`, 
      `$showRemoteUpdateError` = `$showRemoteUpdateError`, 
      `$isCheckingDeviceUpdate` = `$isCheckingDeviceUpdate`, 
      `$isConnectingDevice` = `$isConnectingDevice`, 
      `$onBack` = `$onBack`, 
      `$handleDisconnect` = `$handleDisconnect`, 
      `$showResolutionDialog` = `$showResolutionDialog`, 
      `$focusPending` = `$focusPending`,
    )
  }
}
