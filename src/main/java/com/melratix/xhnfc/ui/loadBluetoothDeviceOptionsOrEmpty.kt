/*
 * Fetches Bluetooth device options, or an empty list if loading throws.
 */
package com.melratix.xhnfc.ui

import android.content.Context

internal fun loadBluetoothDeviceOptionsOrEmpty(context: Context): List<BluetoothDeviceOption> {
    return runCatching { loadBluetoothDeviceOptions(context) }
        .getOrDefault(emptyList())
}
