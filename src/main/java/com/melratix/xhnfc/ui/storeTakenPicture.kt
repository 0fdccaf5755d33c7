/*
 * Saves a camera bitmap and, if that succeeds, applies the stored file to the draft through the
 * change callback.
 */
package com.melratix.xhnfc.ui

import android.graphics.Bitmap
import com.melratix.xhnfc.data.LocalMediaStore
import com.melratix.xhnfc.model.WriteDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun storeTakenPicture(
    mediaStore: LocalMediaStore,
    bitmap: Bitmap,
    onDraftChange: ((WriteDraft) -> WriteDraft) -> Unit,
) {
    // Only the save runs on IO. onSuccess then runs back in the caller's context, and on failure
    // the draft is left unchanged.
    withContext(Dispatchers.IO) {
        storeCapturedImageResult(mediaStore, bitmap)
    }.onSuccess { stored ->
        applyStoredMedia(onDraftChange, stored)
    }
}
