package com.melratix.xhnfc.music

import java.net.HttpURLConnection

/**
 * Disconnects even when block throws; the block's result or exception passes through unchanged.
 */
private inline fun <T> HttpURLConnection.useConnection(block: (HttpURLConnection) -> T): T {
    return try {
        block(this)
    } finally {
        disconnect()
    }
}
