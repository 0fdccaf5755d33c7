package com.melratix.xhnfc.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val NfcAmber = Color(0xFFF2A33A)

private val NfcLightColors = lightColorScheme(
    primary = NfcAmber,
    onPrimary = Color.White,
)

@Composable
fun 锌鸿NFCTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = NfcLightColors, content = content)
}
