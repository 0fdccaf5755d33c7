package com.melratix.xhnfc.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * What the status card shows for one session status and NFC state.
 */
internal data class StatusVisual(val title: String, val detail: String, val icon: ImageVector, val accent: Color)
