package com.melratix.xhnfc.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

import com.melratix.xhnfc.model.ScanRecord

internal fun LazyListScope.historyListItems(
    records: List<ScanRecord>,
    onOpenRecord: (String) -> Unit,
) {
    // Click lambdas are remembered per record and callback, so each card keeps a stable handler
    // across recompositions.
    items(records) { record ->
        HistoryListCard(
            record,
            remember(onOpenRecord, record) { { onOpenRecord(record.id) } },
        )
    }
}
