/*
 * Wraps a call to openWifiPicker in a no-argument function object for use as a callback. Unlike
 * the Bluetooth actions, its launcher requests several permissions at once and returns a
 * per-permission result map, and it also carries a wifiPermissionDenied state holder.
 */
package com.melratix.xhnfc.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OpenWifiPickerAction(
	private val context: Context,
	private val wifiPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
	private val coroutineScope: CoroutineScope,
	private val wifiPermissionDenied: MutableState<Boolean>,
	private val showWifiPicker: MutableState<Boolean>,
	private val isLoadingWifi: MutableState<Boolean>,
	private val wifiNetworks: MutableState<List<WifiNetworkOption>>
) : () -> Unit {
	override fun invoke() {
		// All seven stored fields are passed on every invocation, and nothing is cached between
		// calls, so the current values of the shared states are used each time.
		openWifiPicker(
			context = context,
			wifiPermissionLauncher = wifiPermissionLauncher,
			coroutineScope = coroutineScope,
			wifiPermissionDenied = wifiPermissionDenied,
			showWifiPicker = showWifiPicker,
			isLoadingWifi = isLoadingWifi,
			wifiNetworks = wifiNetworks
		)
	}
}
