package com.melratix.xhnfc.nfc

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.MifareClassic
import com.melratix.xhnfc.model.NdefPayloadSummary
import com.melratix.xhnfc.model.ReadMode
import com.melratix.xhnfc.model.ScanRecord
import java.io.IOException

private fun ByteArray.toUpperHex(): String =
    joinToString(separator = "") { byte -> "%02X".format(byte.toInt() and 0xFF) }

object MifareClassicReader {
    private val knownKeys = listOf(
        MifareClassic.KEY_DEFAULT,
        MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
        MifareClassic.KEY_NFC_FORUM,
    )

    /**
     * Null when the tag is not MIFARE Classic. Each sector is opened with the first well-known key
     * that works, all keys as key A before any as key B; a sector no key opens is kept unreadable.
     */
    fun read(tag: Tag): MifareClassicDump? {
        val mifare = MifareClassic.get(tag) ?: return null
        return try {
            mifare.connect()
            MifareClassicDump(
                uid = tag.id.toUpperHex(),
                typeLabel = typeLabel(mifare),
                sectorCount = mifare.sectorCount,
                blockCount = mifare.blockCount,
                size = mifare.size,
                sectors = (0 until mifare.sectorCount).map { sector -> readSector(mifare, sector) },
            )
        } catch (error: IOException) {
            throw IllegalStateException("M1 卡读取失败，请保持贴卡后重试。", error)
        } finally {
            runCatching { mifare.close() }
        }
    }

    private fun readSector(mifare: MifareClassic, sector: Int): MifareClassicSectorDump {
        val firstBlock = mifare.sectorToBlock(sector)
        val blockCount = mifare.getBlockCountInSector(sector)
        val opened = knownKeys.firstOrNull { mifare.authenticateSectorWithKeyA(sector, it) }?.let { "A" to it }
            ?: knownKeys.firstOrNull { mifare.authenticateSectorWithKeyB(sector, it) }?.let { "B" to it }
        return MifareClassicSectorDump(
            index = sector,
            firstBlockIndex = firstBlock,
            keyType = opened?.first,
            keyHex = opened?.second?.toUpperHex(),
            blocks = List(blockCount) { offset -> if (opened == null) null else readBlock(mifare, firstBlock + offset) },
        )
    }

    // A block the card refuses is left null; a lost tag still ends the whole read.
    private fun readBlock(mifare: MifareClassic, block: Int): String? =
        try {
            mifare.readBlock(block).toUpperHex()
        } catch (error: TagLostException) {
            throw error
        } catch (error: IOException) {
            null
        }

    private fun typeLabel(mifare: MifareClassic): String {
        val family = when (mifare.type) {
            MifareClassic.TYPE_PLUS -> "MIFARE Plus"
            MifareClassic.TYPE_PRO -> "MIFARE Pro"
            else -> "MIFARE Classic"
        }
        val capacity = when (mifare.size) {
            MifareClassic.SIZE_MINI -> "Mini"
            MifareClassic.SIZE_1K -> "1K"
            MifareClassic.SIZE_2K -> "2K"
            MifareClassic.SIZE_4K -> "4K"
            else -> "${mifare.size} bytes"
        }
        return "$family $capacity"
    }
}

data class MifareClassicDump(
    val uid: String,
    val typeLabel: String,
    val sectorCount: Int,
    val blockCount: Int,
    val size: Int,
    val sectors: List<MifareClassicSectorDump>,
) {
    fun toRawPayloads(): List<NdefPayloadSummary> = sectors.map { sector ->
        NdefPayloadSummary(
            type = "扇区 ${sector.index}",
            value = if (sector.isReadable) sector.blocks.joinToString("\n") { it ?: "无法读取" } else "无法读取",
            identifier = if (sector.isReadable) "密钥 ${sector.keyType} ${sector.keyHex}" else "无",
        )
    }

    fun toScanRecord(mode: ReadMode): ScanRecord {
        val readable = sectors.count { it.isReadable }
        return ScanRecord(
            mode = mode,
            headline = typeLabel,
            detail = "已读取 $readable / $sectorCount 个扇区",
            payloads = listOf(
                NdefPayloadSummary(type = "标签 UID", value = uid),
                NdefPayloadSummary(type = "类型", value = typeLabel),
                NdefPayloadSummary(type = "容量", value = "$size bytes · $sectorCount 个扇区 · $blockCount 个块"),
                NdefPayloadSummary(type = "可读扇区", value = "$readable / $sectorCount"),
            ),
            rawMifarePayloads = toRawPayloads(),
        )
    }
}

/**
 * blocks holds one 32-hex-digit line per block, null where the block could not be read; keyType
 * ("A" or "B") and keyHex name the key that opened the sector, both null when none did.
 */
data class MifareClassicSectorDump(
    val index: Int,
    val firstBlockIndex: Int,
    val keyType: String?,
    val keyHex: String?,
    val blocks: List<String?>,
) {
    val isReadable: Boolean
        get() = keyType != null
}
