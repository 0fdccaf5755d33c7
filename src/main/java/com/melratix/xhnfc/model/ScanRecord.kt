/*
 * Holds one scan result and turns its payloads into a WriteDraft of the matching kind.
 */
package com.melratix.xhnfc.model

import java.util.UUID

/**
 * For each new record, id defaults to a fresh random UUID and createdAtMillis to the current time.
 */
data class ScanRecord(
    val id: String = UUID.randomUUID().toString(),
    val createdAtMillis: Long = System.currentTimeMillis(),
    val mode: ReadMode,
    val headline: String,
    val detail: String,
    val payloads: List<NdefPayloadSummary>,
    val rawMifarePayloads: List<NdefPayloadSummary> = emptyList()
) {
    fun toDraft(): WriteDraft {
        // With no payloads, the headline becomes the label and detail becomes the text.
        val first = payloads.firstOrNull() ?: return WriteDraft(headline, DraftPayloadKind.TEXT, detail)
        // Only the first payload counts, and types match exactly, so any other type, such as
        // "image/png", goes to toMimeDraft.
        return when (first.type) {
            "URI" -> first.toUriDraft(headline)
            "pkg" -> WriteDraft(headline, DraftPayloadKind.OPEN_APP, first.value)
            "蓝牙" -> WriteDraft(headline, DraftPayloadKind.BLUETOOTH, first.value)
            "Text", "Wi-Fi" -> WriteDraft(headline, DraftPayloadKind.TEXT, first.value)
            "text/vcard" -> first.toVCardDraft(headline)
            "android.com:pkg" -> WriteDraft(headline, DraftPayloadKind.OPEN_APP, first.value)
            else -> first.toMimeDraft(headline)
        }
    }
}
