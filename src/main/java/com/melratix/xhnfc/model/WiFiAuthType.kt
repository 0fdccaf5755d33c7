package com.melratix.xhnfc.model

/**
 * rawValue is what a Wi-Fi draft keeps in tertiaryValue; an unknown value reads as WPA2_PERSONAL.
 */
enum class WiFiAuthType(
    val title: String,
    val rawValue: String,
) {
    OPEN("开放", "OPEN"),
    WPA_PERSONAL("WPA 个人", "WPA-PSK"),
    SHARED("共享密钥", "SHARED"),
    WPA_ENTERPRISE("WPA 企业", "WPA-EAP"),
    WPA2_ENTERPRISE("WPA2 企业", "WPA2-EAP"),
    WPA2_PERSONAL("WPA2 个人", "WPA2-PSK"),
    WPA_WPA2_PERSONAL("WPA/WPA2 个人", "WPA/WPA2-PSK");

    companion object {
        fun fromRawValue(value: String): WiFiAuthType =
            entries.firstOrNull { it.rawValue.equals(value.trim(), ignoreCase = true) } ?: WPA2_PERSONAL
    }
}
