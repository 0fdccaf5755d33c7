/*
 * Holds one row of a MIFARE dump and renders it as a styled line. A row has an optional block
 * number, its byte strings, a trailer flag and a text form. The prefix is drawn in prefixColor.
 * Each byte then gets a color from its position, and any byte not in the default color is set
 * semibold.
 */
package com.melratix.xhnfc.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

internal data class MifareDumpRow(
    val blockIndex: Int?,
    val bytes: List<String>,
    val isTrailer: Boolean,
    val text: String,
) {
    fun toAnnotatedBlockLine(
        sectorIndex: Int?,
        defaultColor: Color,
        prefixColor: Color,
        uidColor: Color,
        keyAColor: Color,
        accessColor: Color,
        keyBColor: Color,
    ): AnnotatedString = buildAnnotatedString {
        // Block numbers are zero-padded to three digits, so 7 becomes "007". A row with no block
        // index shows "---".
        val indexLabel = blockIndex?.toString()?.padStart(3, '0') ?: "---"
        // Trailer rows get an asterisk after the number and other rows get a space, so every
        // prefix has the same width.
        val lineMarker = if (isTrailer) "*" else " "

        withStyle(SpanStyle(color = prefixColor)) {
            append(indexLabel)
            append(lineMarker)
            append(" ")
        }

        bytes.forEachIndexed { index, value ->
            // Block 0 of sector 0 holds the UID; trailer blocks split into key A, access bits and key B
            val color = when {
                // This check needs both indices to be 0 and comes first, so it wins over the
                // trailer ranges below.
                sectorIndex == 0 && blockIndex == 0 -> uidColor
                // The ranges are 6 bytes of key A, 4 access bytes and 6 bytes of key B. A byte at
                // index 16 or beyond falls to the default color.
                isTrailer && index in 0..5 -> keyAColor
                isTrailer && index in 6..9 -> accessColor
                isTrailer && index in 10..15 -> keyBColor
                else -> defaultColor
            }
            withStyle(
                SpanStyle(
                    color = color,
                    fontWeight = if (color == defaultColor) FontWeight.Normal else FontWeight.SemiBold,
                )
            ) {
                append(value)
            }
            // Spaces go only between bytes, so the line ends without a trailing space.
            if (index != bytes.lastIndex) {
                append(" ")
            }
        }
    }
}
