/*
 * Renders one history record as a card whose copy action hands the record to the view model and
 * switches the editor to its draft kind. Only the record at index is read, which must be in range.
 */
package com.melratix.xhnfc.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melratix.xhnfc.model.DraftPayloadKind
import com.melratix.xhnfc.model.ScanRecord

@Composable
internal fun WriteHistoryItem(
    scope: LazyItemScope,
    index: Int,
    items: List<ScanRecord>,
    viewModel: NfcViewModel,
    editorKind: MutableState<DraftPayloadKind>,
) {
    val record = items[index]
    // Keyed on view model and record, so recomposition reuses the lambda until either changes.
    val onCopy =
        remember(viewModel, record) {
            {
                viewModel.useHistoryRecordForWrite(record)
                // Keeps the editor kind matching the copied record.
                editorKind.value = record.toDraft().kind
            }
        }
    HistoryCopyCard(
        record = record,
        onCopy = onCopy,
        modifier = Modifier.padding(horizontal = 20.dp),
    )
}
