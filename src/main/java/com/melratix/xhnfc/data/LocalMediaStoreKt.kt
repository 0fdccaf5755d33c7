/*
 * Reads the OpenableColumns display name of a Uri's first row, returning null when the query, the
 * column or the row is missing, or when anything throws.
 */
@file:JvmName("LocalMediaStoreKt")

package com.melratix.xhnfc.data

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

internal fun ContentResolver.queryDisplayName(uri: Uri): String? {
    return runCatching {
        query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) {
                cursor.getString(index)
            } else {
                null
            }
        }
    }.getOrNull()
}
