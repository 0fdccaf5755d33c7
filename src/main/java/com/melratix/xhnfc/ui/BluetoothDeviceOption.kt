package com.melratix.xhnfc.ui

/** 蓝牙设备选项 */
internal data class BluetoothDeviceOption(
    val name: String,
    val address: String,
    val isConnected: Boolean,
)
