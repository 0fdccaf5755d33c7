package com.melratix.xhnfc.ui

/**
 * The outcome of one batch write: a failure message, a tag holding another link, or a success.
 */
internal sealed interface WriteResult {
    data class Message(val message: String) : WriteResult
    data class Overwrite(val existingLink: String) : WriteResult
    data class Success(val message: String) : WriteResult
}
