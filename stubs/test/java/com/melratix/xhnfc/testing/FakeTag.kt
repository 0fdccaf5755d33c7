// Test stand-in for an NFC tag (a device): one tag held in memory, served to the real android.nfc classes.
package com.melratix.xhnfc.testing

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.os.Bundle

/**
 * One tag in memory. [tag] is a discovery: it snapshots the NDEF state into the tag's extras, so
 * call it again after a write to see the new content (as when the tag is presented again).
 * [memory] is what the chip really keeps; a counterfeit chip may report a larger [capacity].
 */
class FakeTag private constructor(
    val kind: Kind,
    val uid: ByteArray,
    var capacity: Int = 0,
    var writable: Boolean = true,
    private val memory: Int = capacity,
) {
    enum class Kind { NDEF, FORMATABLE, NFC_A, MIFARE_CLASSIC }

    var formatted = kind == Kind.NDEF
        private set
    private var ndefBytes: ByteArray? = null
    private val blocks = Array(if (kind == Kind.MIFARE_CLASSIC) 64 else 0) { ByteArray(16) }
    private var authenticatedSector = -1

    /** What the chip holds now; null when empty or not parseable (e.g. truncated). */
    var ndefMessage: NdefMessage?
        get() = ndefBytes?.let { runCatching { NdefMessage(it) }.getOrNull() }
        set(value) {
            ndefBytes = value?.toByteArray()?.let { it.copyOf(minOf(it.size, memory)) }
        }

    fun tag(): Tag {
        val techs = mutableListOf(NFC_A to Bundle().apply {
            putShort("sak", if (kind == Kind.MIFARE_CLASSIC) 0x08 else 0x00)
            putByteArray("atqa", if (kind == Kind.MIFARE_CLASSIC) byteArrayOf(0x04, 0x00) else byteArrayOf(0x44, 0x00))
        })
        when {
            kind == Kind.MIFARE_CLASSIC -> techs += MIFARE_CLASSIC to Bundle()
            formatted -> techs += NDEF to Bundle().apply {
                putParcelable("ndefmsg", ndefMessage)
                putInt("ndefmaxlength", capacity)
                putInt("ndefcardstate", if (writable) 2 else 1)
                putInt("ndeftype", 2)
            }
            kind == Kind.FORMATABLE -> techs += NDEF_FORMATABLE to Bundle()
        }
        return Tag(uid, techs.map { it.first }.toIntArray(), techs.map { it.second }.toTypedArray(), 1, COOKIE, service)
    }

    /** MIFARE Classic: a block's 16 bytes as upper-case hex (no key check: direct access to the stand-in). */
    fun block(index: Int): String = blocks[index].joinToString("") { "%02X".format(it) }

    fun setBlock(index: Int, hex: String) {
        blocks[index] = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray().copyOf(16)
    }

    private fun transceive(cmd: ByteArray): TransceiveResult {
        if (kind != Kind.MIFARE_CLASSIC || cmd.size < 2) return FAILURE
        val block = cmd[1].toInt() and 0xFF
        if (block >= blocks.size) return FAILURE
        val sector = block / 4
        val trailer = blocks[sector * 4 + 3]
        return when (cmd[0].toInt() and 0xFF) {
            0x60, 0x61 -> {
                val stored = if (cmd[0].toInt() == 0x60) trailer.copyOfRange(0, 6) else trailer.copyOfRange(10, 16)
                val ok = cmd.size == 12 && cmd.copyOfRange(2, 6).contentEquals(uid.copyOfRange(uid.size - 4, uid.size)) &&
                    cmd.copyOfRange(6, 12).contentEquals(stored)
                authenticatedSector = if (ok) sector else -1
                if (ok) TransceiveResult(0, ByteArray(0)) else FAILURE
            }
            0x30 -> if (authenticatedSector != sector) FAILURE
            else TransceiveResult(0, blocks[block].copyOf().also { if (block % 4 == 3) it.fill(0, 0, 6) })
            0xA0 -> if (authenticatedSector != sector || block == 0 || cmd.size != 18) FAILURE
            else TransceiveResult(0, ByteArray(0)).also { blocks[block] = cmd.copyOfRange(2, 18) }
            else -> FAILURE
        }
    }

    private val service = object : INfcTag.Stub() {
        override fun connect(handle: Int, tech: Int) = if (tag().hasTech(tech)) 0.also { authenticatedSector = -1 } else -21
        override fun reconnect(handle: Int) = 0
        override fun getTechList(handle: Int): IntArray = tag().techCodeList
        override fun isNdef(handle: Int) = formatted
        override fun isPresent(handle: Int) = true
        override fun transceive(handle: Int, data: ByteArray, raw: Boolean) = this@FakeTag.transceive(data)
        override fun ndefRead(handle: Int): NdefMessage? = if (formatted) ndefMessage else null
        override fun ndefWrite(handle: Int, msg: NdefMessage): Int {
            if (!formatted || !writable || msg.toByteArray().size > capacity) return -1
            ndefMessage = msg
            return 0
        }
        override fun ndefMakeReadOnly(handle: Int) = 0.also { writable = false }
        override fun ndefIsWritable(handle: Int) = writable
        override fun formatNdef(handle: Int, key: ByteArray?): Int {
            if (kind != Kind.FORMATABLE || formatted) return -1
            formatted = true
            return 0
        }
        override fun rediscover(handle: Int): Tag = tag()
        override fun setTimeout(technology: Int, timeout: Int) = 0
        override fun getTimeout(technology: Int) = 0
        override fun resetTimeouts() = Unit
        override fun canMakeReadOnly(ndefType: Int) = true
        override fun getMaxTransceiveLength(technology: Int) = 253
        override fun getExtendedLengthApdusSupported() = false
        override fun isTagUpToDate(cookie: Long) = true
    }

    companion object {
        private const val NFC_A = 1
        private const val NDEF = 6
        private const val NDEF_FORMATABLE = 7
        private const val MIFARE_CLASSIC = 8
        private const val COOKIE = 7L
        private val FAILURE = TransceiveResult(1, null)
        const val DEFAULT_KEY = "FFFFFFFFFFFF"

        private fun uid(size: Int) = ByteArray(size) { (0x04 + it * 0x11).toByte() }

        /** An NDEF tag (NTAG-like). [memory] below [capacity] models a chip that silently truncates. */
        fun ndef(capacity: Int = 137, writable: Boolean = true, message: NdefMessage? = null, memory: Int = capacity) =
            FakeTag(Kind.NDEF, uid(7), capacity, writable, memory).also { it.ndefMessage = message }

        /** A blank tag that must be formatted before it takes NDEF. */
        fun formatable(capacity: Int = 137) = FakeTag(Kind.FORMATABLE, uid(7), capacity)

        /** A tag with NfcA only: neither NDEF nor formatable. */
        fun nfcA() = FakeTag(Kind.NFC_A, uid(7))

        /**
         * A MIFARE Classic 1K tag (16 sectors of 4 blocks). [keys] maps a sector to its (key A, key B)
         * as 12 hex digits; other sectors use [DEFAULT_KEY] for both.
         */
        fun mifareClassic(keys: Map<Int, Pair<String, String>> = emptyMap()) =
            FakeTag(Kind.MIFARE_CLASSIC, uid(4)).apply {
                setBlock(0, block0(uid))
                for (sector in 0 until 16) {
                    val (a, b) = keys[sector] ?: (DEFAULT_KEY to DEFAULT_KEY)
                    setBlock(sector * 4 + 3, a + "FF078069" + b)
                }
            }

        private fun block0(uid: ByteArray): String {
            val bcc = uid.fold(0) { acc, b -> acc xor (b.toInt() and 0xFF) }
            return uid.joinToString("") { "%02X".format(it) } + "%02X".format(bcc) + "080400"
        }
    }
}
