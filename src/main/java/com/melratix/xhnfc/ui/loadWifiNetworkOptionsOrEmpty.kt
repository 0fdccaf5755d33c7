/*
 * Refreshes Wi-Fi network options, or an empty list if refreshing throws.
 */
package com.melratix.xhnfc.ui

import android.content.Context

internal fun loadWifiNetworkOptionsOrEmpty(context: Context): List<WifiNetworkOption> {
    return runCatching { refreshWifiNetworkOptions(context) }
        .getOrDefault(emptyList())
}
