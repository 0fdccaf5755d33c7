/*
 * Renders the lazy-list row for one sector dump by index. A sector counts as expanded when its
 * index is in the shared expandedSectors set. The remembered ToggleSectorExpanded callback is
 * reused across recompositions until the state object or the sector changes, and is passed with
 * the flag to ReadOnlySector.
 */
package com.melratix.xhnfc.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melratix.xhnfc.nfc.MifareClassicSectorDump

internal class SectorItemContent(
    private val items: List<MifareClassicSectorDump>,
    private val expandedSectors: MutableState<Set<Int>>
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        val sector = items[index]
        val expanded = sector.index in expandedSectors.value
        val onToggle = remember(expandedSectors, sector) { ToggleSectorExpanded(sector, expandedSectors) }
        ReadOnlySector(sector, expanded, onToggle)
    }
}
