/*
 * Describes what the next discovered tag triggers: nothing, a clear, a read in a mode, a draft
 * write, an access-card read, or writing one batch link.
 */
package com.melratix.xhnfc.ui

import com.melratix.xhnfc.model.ReadMode
import com.melratix.xhnfc.model.WriteDraft

internal sealed interface PendingAction {
    data object None : PendingAction
    data object Clear : PendingAction
    data class Read(val mode: ReadMode) : PendingAction
    data class Write(val draft: WriteDraft) : PendingAction
    data object AccessRead : PendingAction
    data class BatchWrite(val link: String) : PendingAction
}
