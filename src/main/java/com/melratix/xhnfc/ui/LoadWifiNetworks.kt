/*
 * Stores the loaded Wi-Fi options in state, then clears the loading flag.
 */
package com.melratix.xhnfc.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun loadWifiNetworks(
    context: Context,
    wifiNetworks: MutableState<List<WifiNetworkOption>>,
    isLoadingWifi: MutableState<Boolean>,
) {
    wifiNetworks.value = loadWifiNetworkOptions(context)
    // A failed read leaves an empty list here, and the flag still clears.
    isLoadingWifi.value = false
}
