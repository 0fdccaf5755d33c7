package com.melratix.xhnfc.ui

import android.nfc.Tag
import com.melratix.xhnfc.model.ReadMode
import com.melratix.xhnfc.model.WriteDraft
import com.melratix.xhnfc.nfc.MifareClassicReader
import com.melratix.xhnfc.nfc.NdefCodec

/**
 * Runs one tag operation for the view model. Failures are thrown with a Chinese message.
 */
internal object NfcTagProcessor {
    fun read(tag: Tag, mode: ReadMode): ActionResult {
        if (mode == ReadMode.MIFARE_CLASSIC) {
            val record = MifareClassicReader.read(tag)?.toScanRecord(mode)
                ?: throw IllegalStateException("该标签不是 MIFARE Classic 卡，请切换到自动识别或 NDEF 模式。")
            return ActionResult.Read(record)
        }
        return ActionResult.Read(NdefCodec.read(tag, mode))
    }

    /**
     * The music source link travels in the draft itself, so sourceUrl only names the caller's
     * context and does not change what is written.
     */
    @Suppress("UNUSED_PARAMETER")
    fun write(tag: Tag, draft: WriteDraft, sourceUrl: String): String = NdefCodec.write(tag, draft)

    fun write(tag: Tag, draft: WriteDraft): WriteResult = WriteResult.Success(NdefCodec.write(tag, draft))

    fun clear(tag: Tag): String = NdefCodec.clear(tag)

    fun readAccessCard(tag: Tag): ActionResult.AccessRead {
        val dump = MifareClassicReader.read(tag)
            ?: throw IllegalStateException("该卡片不是 MIFARE Classic 门禁卡，无法读取扇区。")
        return ActionResult.AccessRead(dump)
    }
}
