package com.melratix.xhnfc.nfc

import android.nfc.FormatException
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import java.io.IOException
import java.nio.charset.StandardCharsets

/**
 * Turns FormatException and IOException into IllegalStateException, using a fixed message when the
 * original has none. A failed close is swallowed, so it cannot mask the block's result or error.
 */
private inline fun <T> Ndef.useConnected(block: Ndef.() -> T): T =
    try {
        connect()
        block()
    } catch (exception: FormatException) {
        throw IllegalStateException(exception.message ?: "标签数据格式不正确。", exception)
    } catch (exception: IOException) {
        throw IllegalStateException(exception.message ?: "NFC 通信失败，请重试。", exception)
    } finally {
        runCatching { close() }
    }

private inline fun <T> NdefFormatable.useConnected(block: NdefFormatable.() -> T): T =
    try {
        connect()
        block()
    } catch (exception: FormatException) {
        throw IllegalStateException(exception.message ?: "标签格式化失败。", exception)
    } catch (exception: IOException) {
        throw IllegalStateException(exception.message ?: "NFC 通信失败，请重试。", exception)
    } finally {
        runCatching { close() }
    }

/**
 * Trailing NUL padding is removed; any exception yields an empty string instead.
 */
private fun ByteArray.decodeToStringSafe(): String =
    runCatching { String(this, StandardCharsets.UTF_8).trimEnd('\u0000') }.getOrDefault("")

/**
 * Masking keeps the value unsigned: byte -1 becomes 255 and prints as FF.
 */
private fun ByteArray.toHexString(): String =
    joinToString(separator = "") { byte -> "%02X".format(byte.toInt() and 0xFF) }

private fun List<ByteArray>.flattenToByteArray(): ByteArray {
    val out = ByteArray(sumOf { it.size })
    var offset = 0
    forEach { bytes ->
        System.arraycopy(bytes, 0, out, offset, bytes.size)
        offset += bytes.size
    }
    return out
}

/**
 * Backslash must be escaped first, or the backslashes added for ';', ',' and newline would be
 * doubled.
 */
private fun String.vCardEscaped(): String =
    replace("\\", "\\\\")
        .replace(";", "\\;")
        .replace(",", "\\,")
        .replace("\n", "\\n")
