/*
 * Holds an installed app's display label, package name and optional icon bitmap.
 */
package com.melratix.xhnfc.ui

import android.graphics.Bitmap

internal data class InstalledAppOption(
    val label: String,
    val packageName: String,
    val icon: Bitmap?,
)
