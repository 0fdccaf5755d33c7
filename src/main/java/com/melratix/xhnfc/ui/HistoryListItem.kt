/*
 * Adds one lazy-list item per scan record, keyed by the record's id, and draws each as a
 * HistoryListCard whose click passes that id to onOpenRecord. The click lambda is remembered per
 * callback and record.
 */
package com.melratix.xhnfc.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember

import com.melratix.xhnfc.model.ScanRecord

internal fun LazyListScope.historyListItems(
    records: List<ScanRecord>,
    onOpenRecord: (String) -> Unit,
) {
    items(
        count = records.size,
        key = ItemKeyLookup({ (it as ScanRecord).id }, records),
        contentType = ContentTypeLookup(NoContentType, records),
    ) { index ->
        val record = records[index]
        HistoryListCard(
            record,
            remember(onOpenRecord, record) { { onOpenRecord(record.id) } },
        )
    }
}
