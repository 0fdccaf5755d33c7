/*
 * Toggles one sector index by assigning a new set, so Compose observes the change: toggling 3 in
 * {1, 3} gives {1}.
 */
package com.melratix.xhnfc.ui

import androidx.compose.runtime.MutableState
import com.melratix.xhnfc.nfc.MifareClassicSectorDump

internal class ToggleSectorExpanded(
    private val sector: MifareClassicSectorDump,
    private val expandedSectors: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        val expanded = expandedSectors.value
        expandedSectors.value =
            if (sector.index in expanded) expanded - sector.index else expanded + sector.index
    }
}
