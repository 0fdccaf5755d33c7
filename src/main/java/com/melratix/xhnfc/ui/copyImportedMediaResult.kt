/*
 * Copies a picked file into the local media store and returns a Result, so a failed copy reaches
 * the caller instead of throwing.
 */
package com.melratix.xhnfc.ui

import android.net.Uri
import com.melratix.xhnfc.data.LocalMediaStore
import com.melratix.xhnfc.data.StoredMediaFile
import com.melratix.xhnfc.model.DraftPayloadKind

fun copyImportedMediaResult(
    store: LocalMediaStore,
    uri: Uri,
    kind: DraftPayloadKind,
): Result<StoredMediaFile> {
    return runCatching {
        store.copyImportedFile(uri, kind)
    }
}
