/*
 * Pairs main tabs with the text label and rounded Material icon shown for them, in declaration
 * order.
 */
package com.melratix.xhnfc.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.BorderColor
import androidx.compose.material.icons.rounded.Contactless
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Covers four of the five MainTab values. MORE has no entry, so iterating these entries never
 * yields it.
 */
internal enum class MainDestination(
    val tab: MainTab,
    val label: String,
    val icon: ImageVector,
) {
    READ(MainTab.READ, "读卡", Icons.Rounded.Contactless),
    WRITE(MainTab.WRITE, "写卡", Icons.Rounded.BorderColor),
    MUSIC(MainTab.MUSIC, "音乐卡", Icons.Rounded.MusicNote),
    ACCESS(MainTab.ACCESS, "门禁卡", Icons.Rounded.Badge)
}
