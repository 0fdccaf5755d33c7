package com.melratix.xhnfc.ui

import com.melratix.xhnfc.model.WiFiAuthType
import com.melratix.xhnfc.model.WiFiCryptType

/**
 * Pairs an SSID with its auth and cipher types.
 */
internal data class WifiNetworkOption(
    val ssid: String,
    val securityLabel: String,
    val auth: WiFiAuthType,
    val crypt: WiFiCryptType,
    val isCurrent: Boolean,
)
