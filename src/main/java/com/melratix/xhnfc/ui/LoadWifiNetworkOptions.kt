package com.melratix.xhnfc.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Any failure while reading the networks yields an empty list.
internal suspend fun loadWifiNetworkOptions(context: Context): List<WifiNetworkOption> =
    withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher so reading the networks never blocks the caller's thread.
        runCatching { refreshWifiNetworkOptions(context) }
            .getOrDefault(emptyList())
    }
