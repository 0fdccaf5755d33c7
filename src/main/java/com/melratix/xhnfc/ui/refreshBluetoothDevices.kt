/*
 * Loads Bluetooth device options on the IO dispatcher, writes them into Compose state, then clears
 * the loading flag.
 */
package com.melratix.xhnfc.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshBluetoothDevices(
    context: Context,
    bluetoothDevices: MutableState<List<BluetoothDeviceOption>>,
    isLoadingBluetooth: MutableState<Boolean>,
) {
    val devices = withContext(Dispatchers.IO) {
        loadBluetoothDeviceOptionsOrEmpty(context)
    }
    bluetoothDevices.value = devices
    // The flag is cleared even when loading failed, because a failure arrives here as an empty
    // list.
    isLoadingBluetooth.value = false
}
