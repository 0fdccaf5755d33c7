package com.melratix.xhnfc.model

/**
 * rawValue is what a Wi-Fi draft keeps in quaternaryValue; an unknown value reads as AES.
 */
enum class WiFiCryptType(
    val title: String,
    val rawValue: String,
) {
    NONE("不加密", "NONE"),
    WEP("WEP", "WEP"),
    TKIP("TKIP", "TKIP"),
    AES("AES", "AES"),
    AES_TKIP("AES/TKIP", "AES/TKIP");

    companion object {
        fun fromRawValue(value: String): WiFiCryptType =
            entries.firstOrNull { it.rawValue.equals(value.trim(), ignoreCase = true) } ?: AES
    }
}
