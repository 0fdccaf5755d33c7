/*
 * Closed set of UI action outcomes: a plain message, a failure text, a scan record, a batch write
 * result, or an access-card read with an optional dump and failure message.
 */
package com.melratix.xhnfc.ui

import com.melratix.xhnfc.model.ScanRecord
import com.melratix.xhnfc.nfc.MifareClassicDump

internal sealed interface ActionResult {
    data class Message(val message: String) : ActionResult
    data class Failure(val message: String) : ActionResult
    data class Read(val record: ScanRecord) : ActionResult
    data class Batch(val result: WriteResult) : ActionResult
    data class AccessRead(val dump: MifareClassicDump?, val failureMessage: String? = null) : ActionResult
}
