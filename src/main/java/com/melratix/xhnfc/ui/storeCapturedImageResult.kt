/*
 * Saves a captured bitmap to the local media store and returns any thrown exception as a failed
 * Result.
 */
package com.melratix.xhnfc.ui

import android.graphics.Bitmap
import com.melratix.xhnfc.data.LocalMediaStore
import com.melratix.xhnfc.data.StoredMediaFile

fun storeCapturedImageResult(
    store: LocalMediaStore,
    bitmap: Bitmap,
): Result<StoredMediaFile> {
    return runCatching {
        store.storeCapturedImage(bitmap)
    }
}
