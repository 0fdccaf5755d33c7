/*
 * Fetches launcher app options, or an empty list if the lookup throws.
 */
package com.melratix.xhnfc.ui

import android.content.Context

internal fun loadInstalledAppOptionsOrEmpty(context: Context): List<InstalledAppOption> {
    return runCatching { loadInstalledLauncherApps(context) }
        .getOrDefault(emptyList())
}
