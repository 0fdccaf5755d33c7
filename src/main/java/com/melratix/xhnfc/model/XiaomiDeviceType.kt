package com.melratix.xhnfc.model

/**
 * rawValue is what a handoff draft keeps in secondaryValue; value is the device code written into
 * the tag. An unknown rawValue reads as TV.
 */
enum class XiaomiDeviceType(
    val title: String,
    val rawValue: String,
    val value: Int,
) {
    TV("电视", "TV", 1);

    companion object {
        fun fromRawValue(value: String): XiaomiDeviceType =
            entries.firstOrNull { it.rawValue.equals(value.trim(), ignoreCase = true) } ?: TV
    }
}
