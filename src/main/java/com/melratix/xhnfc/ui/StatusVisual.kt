package com.melratix.xhnfc.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so this type is visible only within this file.
 */
private data class StatusVisual(val title: String, val detail: String, val icon: ImageVector, val accent: Color)
