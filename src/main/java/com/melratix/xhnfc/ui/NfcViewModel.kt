package com.melratix.xhnfc.ui

import android.nfc.Tag

/**
 * Bytes 0x04, 0xA1 give "04-a1", and a null id gives an empty string.
 */
private fun Tag.signature(): String {
    return id?.joinToString(separator = "-") { "%02x".format(it) }.orEmpty()
}
