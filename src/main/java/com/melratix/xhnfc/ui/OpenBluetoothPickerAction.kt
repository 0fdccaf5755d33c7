/*
 * Wraps a call to openBluetoothPicker in a no-argument function object, so a composable can pass
 * it as a plain callback. The object keeps the context, the single-permission launcher, the scope
 * and three Compose state holders for the call.
 */
package com.melratix.xhnfc.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OpenBluetoothPickerAction(
	private val context: Context,
	private val bluetoothPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
	private val coroutineScope: CoroutineScope,
	private val showBluetoothPicker: MutableState<Boolean>,
	private val isLoadingBluetooth: MutableState<Boolean>,
	private val bluetoothDevices: MutableState<List<BluetoothDeviceOption>>
) : () -> Unit {
	override fun invoke() {
		// Each call passes the same MutableState instances, so composables that read those states
		// see any values the call writes to them.
		openBluetoothPicker(
			context = context,
			bluetoothPermissionLauncher = bluetoothPermissionLauncher,
			coroutineScope = coroutineScope,
			showBluetoothPicker = showBluetoothPicker,
			isLoadingBluetooth = isLoadingBluetooth,
			bluetoothDevices = bluetoothDevices
		)
	}
}
