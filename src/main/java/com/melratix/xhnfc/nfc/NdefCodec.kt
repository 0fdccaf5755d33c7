/*
 * Converts between the app's drafts and scan records and NDEF messages on Android tags. Reading
 * summarizes each record as a URI, text, Wi-Fi, Bluetooth or raw entry and merges in a
 * MifareClassicReader dump; tags with nothing readable get a status record with UID and tech list.
 * Writing normalizes the draft and builds a main record plus optional Android application records.
 * It then either writes through Ndef, with read-only and capacity checks and a read-back check of
 * the first URI, or formats through NdefFormatable. FormatException and IOException become
 * IllegalStateException with a message, and byte helpers at the top serve the TLV and
 * protobuf-style builders.
 */
package com.melratix.xhnfc.nfc

import android.net.Uri
import android.nfc.FormatException
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import com.melratix.xhnfc.model.DraftPayloadKind
import com.melratix.xhnfc.model.MusicCardPlatform
import com.melratix.xhnfc.model.NdefPayloadSummary
import com.melratix.xhnfc.model.ReadMode
import com.melratix.xhnfc.model.ScanRecord
import com.melratix.xhnfc.model.WiFiAuthType
import com.melratix.xhnfc.model.WiFiCryptType
import com.melratix.xhnfc.model.WriteDraft
import com.melratix.xhnfc.model.XiaomiDeviceType
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Locale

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
 * The String constructor replaces invalid UTF-8 rather than throwing, and trailing NUL padding is
 * removed; any other failure yields an empty string.
 */
private fun ByteArray.decodeToStringSafe(): String =
    runCatching { String(this, StandardCharsets.UTF_8).trimEnd('\u0000') }.getOrDefault("")

/**
 * Two uppercase hex digits per byte; masking with 0xFF turns byte -1 into FF instead of a negative
 * number. An empty array gives an empty string.
 */
private fun ByteArray.toHexString(): String =
    joinToString(separator = "") { byte -> "%02X".format(byte.toInt() and 0xFF) }

/**
 * Concatenates the arrays in list order into one array sized to their summed lengths.
 */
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
 * Backslash is escaped first so the backslashes added for ;, comma and newline aren't doubled
 * again; A;B becomes A\;B.
 */
private fun String.vCardEscaped(): String =
    replace("\\", "\\\\")
        .replace(";", "\\;")
        .replace(",", "\\,")
        .replace("\n", "\\n")

object NdefCodec {
    /**
     * NDEF is read first, and MifareClassicReader is still tried afterwards. When both succeed,
     * the NDEF summary is kept and only its rawMifarePayloads come from the MIFARE dump. An exception
     * from readNdef ends the call before MIFARE is tried.
     */
    fun read(tag: Tag, mode: ReadMode): ScanRecord {
        val ndefRecord = readNdef(tag, mode)
        val mifareDump = runCatching { MifareClassicReader.read(tag) }
        val mifare = mifareDump.getOrNull()
        if (ndefRecord != null) {
            return if (mifare != null) {
                ndefRecord.copy(rawMifarePayloads = mifare.toRawPayloads())
            } else {
                ndefRecord
            }
        }
        if (mifare != null) {
            return mifare.toScanRecord(mode)
        }
        // If no NDEF record exists, a MIFARE exception surfaces here as the read error. A null
        // dump with no exception falls through to the status records below.
        mifareDump.exceptionOrNull()?.let { throw it }

        // With neither NDEF content nor a MIFARE dump, a tag that NdefFormatable accepts is
        // reported as a formatable blank. Any other tag is reported as non-NDEF, and both records
        // carry UID and tech list.
        val formatable = NdefFormatable.get(tag)
        if (formatable != null) {
            return emptyTagRecord(
                tag = tag,
                mode = mode,
                title = "可格式化空白标签",
                extraPayloads = listOf(
                    NdefPayloadSummary(
                        type = "状态",
                        value = "当前未写入 NDEF 数据，但可以写入或格式化",
                    ),
                ),
            )
        }

        return emptyTagRecord(
            tag = tag,
            mode = mode,
            title = "非 NDEF 标签",
            extraPayloads = listOf(
                NdefPayloadSummary(
                    type = "状态",
                    value = "当前标签不包含 NDEF 数据",
                ),
            ),
        )
    }

    private fun readNdef(tag: Tag, mode: ReadMode): ScanRecord? {
        // Tags without the Ndef tech return null, so read moves on to MIFARE.
        val ndef = Ndef.get(tag) ?: return null

        return try {
            ndef.connect()

            // The message cached at discovery is used first, which avoids a tag round trip; only
            // when it is null is the tag read live.
            val message = ndef.cachedNdefMessage ?: ndef.ndefMessage
            // A null message and a message with only empty records (as clear writes) both count as
            // blank. Capacity is listed only when maxSize is positive.
            if (message == null || message.records.all { it.tnf == NdefRecord.TNF_EMPTY }) {
                // Whether the tag is writable picks the title and the value of the last status
                // row.
                val status = if (ndef.isWritable) "空白 NDEF 标签" else "只读 NDEF 标签"
                return emptyTagRecord(
                    tag = tag,
                    mode = mode,
                    title = status,
                    extraPayloads = listOfNotNull(
                        NdefPayloadSummary(
                            type = "容量",
                            value = "${ndef.maxSize.coerceAtLeast(0)} bytes",
                        ).takeIf { ndef.maxSize > 0 },
                        NdefPayloadSummary(
                            type = "可写状态",
                            value = if (ndef.isWritable) "可写入" else "只读",
                        ),
                    ),
                )
            }

            // Each record is summarized. The first summary's value becomes the headline unless it
            // is blank, in which case the record count is shown; its type becomes the detail.
            val records = message.records.map(::summarizeRecord)
            ScanRecord(
                headline = records.firstOrNull()?.value?.takeIf { it.isNotBlank() }
                    ?: "已读取 ${message.records.size} 条 NDEF 记录",
                detail = records.firstOrNull()?.type ?: "NDEF",
                mode = mode,
                payloads = records,
            )
        } catch (error: FormatException) {
            // Errors are rethrown as IllegalStateException with a fallback text when the original
            // has no message; close runs in finally either way.
            throw IllegalStateException(error.message ?: "标签数据格式不正确。", error)
        } catch (error: IOException) {
            throw IllegalStateException(error.message ?: "NFC 通信失败，请重试。", error)
        } finally {
            runCatching { ndef.close() }
        }
    }

    fun write(tag: Tag, draft: WriteDraft): String {
        // The normalized draft feeds the message, the expected URI and the returned title, so all
        // three describe the same values. Builders may throw IllegalArgumentException from require
        // or IllegalStateException.
        val normalized = draft.normalized()
        val message = buildMessage(normalized)
        writeMessage(tag, message, expectedFirstUri = normalized.expectedFirstUri())
        return "已写入“${normalized.normalizedTitle}”"
    }

    fun clear(tag: Tag): String {
        // Writes one empty record rather than an empty message. readNdef treats a message of only
        // empty records as blank, so a cleared tag reads back as blank; no URI check runs.
        writeMessage(tag, NdefMessage(arrayOf(emptyRecord())))
        return "标签已清空"
    }

    private fun writeMessage(
        tag: Tag,
        message: NdefMessage,
        expectedFirstUri: String? = null,
    ) {
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            try {
                ndef.connect()
                // Read-only is checked after connect and before the message is serialized for
                // sizing.
                if (!ndef.isWritable) {
                    throw IllegalStateException("该标签是只读的，无法写入。")
                }

                // With maxSize 137 and a 200-byte message, 137 lies in 1 until 200 and the write
                // is refused. A maxSize of 0 or less skips the capacity check.
                val requiredBytes = message.toByteArray().size
                val maxSize = ndef.maxSize
                if (maxSize in 1 until requiredBytes) {
                    throw IllegalStateException(
                        "标签容量不足：当前内容需要 $requiredBytes bytes，标签可用 ${ndef.maxSize} bytes。" +
                            "请换 NTAG216 或使用短链接。",
                    )
                }

                ndef.writeNdefMessage(message)
                // Verification runs while the connection is still open, before finally closes it.
                // A mismatch throws even though the bytes were already written.
                expectedFirstUri?.let { expected ->
                    verifyConnectedFirstUri(ndef, expected)
                }
            } catch (error: FormatException) {
                throw IllegalStateException(error.message ?: "标签数据格式不正确。", error)
            } catch (error: IOException) {
                throw IllegalStateException(error.message ?: "NFC 通信失败，请重试。", error)
            } finally {
                runCatching { ndef.close() }
            }
            // Returning here keeps a tag with the Ndef tech from reaching the format path.
            return
        }

        // Only tags lacking Ndef but offering NdefFormatable reach this point, and the message is
        // written as part of formatting. This path runs no first-URI check.
        val formatable = NdefFormatable.get(tag)
            ?: throw IllegalStateException("该标签不支持 NDEF。")
        try {
            formatable.connect()
            formatable.format(message)
        } catch (error: FormatException) {
            throw IllegalStateException(error.message ?: "标签格式化失败。", error)
        } catch (error: IOException) {
            throw IllegalStateException(error.message ?: "NFC 通信失败，请重试。", error)
        } finally {
            runCatching { formatable.close() }
        }
    }

    // Mirrors the URI that each buildMessage branch writes first, so verification compares like
    // with like. Kinds whose main record is not a URI return null and skip verification.
    private fun WriteDraft.expectedFirstUri(): String? {
        return when (kind) {
            DraftPayloadKind.URL -> primaryValue
            DraftPayloadKind.ALIPAY_COLLECTION -> buildAlipayCollectionUrl(primaryValue)
            DraftPayloadKind.MUSIC_CARD -> musicCardSchemeValue
            DraftPayloadKind.PHONE -> "tel:$primaryValue"
            DraftPayloadKind.EMAIL -> buildMailtoUri(this)
            DraftPayloadKind.SMS -> buildSmsUri(this)
            DraftPayloadKind.PICTURE,
            DraftPayloadKind.VIDEO,
            DraftPayloadKind.AUDIO,
            -> primaryValue.takeIf {
                // Media values get an expected URI only when they parse with a scheme. This is the
                // same test buildMediaRecord uses to choose a URI record over a MIME record.
                runCatching { Uri.parse(it).scheme?.isNotBlank() == true }.getOrDefault(false)
            }
            else -> null
        }
    }

    private fun verifyConnectedFirstUri(ndef: Ndef, expectedUri: String) {
        // ndefMessage reads the tag again instead of using the cached message, so the check sees
        // what was actually stored.
        val firstRecord = ndef.ndefMessage?.records?.firstOrNull()
        val actualUri = firstRecord?.toUri()?.toString()
        if (actualUri != expectedUri) {
            // The error carries debugSummary of the first record read back, or a note that no
            // record was read.
            val summary = firstRecord?.let(::debugSummary) ?: "未读取到 NDEF 记录"
            throw IllegalStateException(
                "写入校验失败：目标链接未正确写入。实际写入：$summary，请保持贴卡后重试。",
            )
        }
    }

    private fun buildMessage(draft: WriteDraft): NdefMessage {
        val records = mutableListOf<NdefRecord>()
        // The main record always goes in first, and verifyConnectedFirstUri checks exactly that
        // position; application records are only appended after it.
        records += when (draft.kind) {
            DraftPayloadKind.URL -> buildUriRecord(draft.primaryValue)
            DraftPayloadKind.ALIPAY_COLLECTION -> buildUriRecord(
                buildAlipayCollectionUrl(draft.primaryValue),
            )
            DraftPayloadKind.MUSIC_CARD -> buildUriRecord(draft.musicCardSchemeValue)
            DraftPayloadKind.PHONE -> buildUriRecord("tel:${draft.primaryValue}")
            DraftPayloadKind.EMAIL -> buildUriRecord(buildMailtoUri(draft))
            DraftPayloadKind.SMS -> buildUriRecord(buildSmsUri(draft))
            DraftPayloadKind.PICTURE,
            DraftPayloadKind.VIDEO,
            DraftPayloadKind.AUDIO,
            -> buildMediaRecord(draft)
            DraftPayloadKind.TEXT -> buildTextRecord(draft.primaryValue)
            DraftPayloadKind.WIFI -> NdefRecord.createMime(
                "application/vnd.wfa.wsc",
                buildWifiPayload(draft),
            )
            // This is the android.com:pkg external type that createApplicationRecord also
            // produces, carrying primaryValue as the package name.
            DraftPayloadKind.OPEN_APP -> NdefRecord.createExternal(
                "android.com",
                "pkg",
                draft.primaryValue.toByteArray(StandardCharsets.UTF_8),
            )
            DraftPayloadKind.VCARD -> NdefRecord.createMime(
                "text/vcard",
                buildVCardPayload(draft),
            )
            DraftPayloadKind.BLUETOOTH -> NdefRecord.createMime(
                "application/vnd.bluetooth.ep.oob",
                buildBluetoothPayload(draft.primaryValue),
            )
            DraftPayloadKind.CUSTOM_SCHEME -> NdefRecord.createMime(
                draft.resolvedMimeType.takeIf(String::isNotBlank)
                    ?: DraftPayloadKind.CUSTOM_SCHEME.defaultMediaMimeType!!,
                draft.primaryValue.toByteArray(StandardCharsets.UTF_8),
            )
            DraftPayloadKind.XIAOMI_HANDOFF -> NdefRecord.createExternal(
                "com.xiaomi.mi_connect_service",
                "externaltype",
                buildXiaomiPayload(draft),
            )
        }

        // Regardless of kind, a musicCardSchemeValue that fromSchemeUrl maps to a platform with a
        // package name adds an application record for that package.
        MusicCardPlatform.fromSchemeUrl(draft.musicCardSchemeValue)?.packageName?.let { packageName ->
            records += NdefRecord.createExternal(
                "android.com",
                "pkg",
                packageName.toByteArray(StandardCharsets.UTF_8),
            )
        }

        if (
            draft.kind == DraftPayloadKind.PICTURE ||
            draft.kind == DraftPayloadKind.VIDEO ||
            draft.kind == DraftPayloadKind.AUDIO
        ) {
            // Media values using the xinhongnfc scheme also get an application record naming this
            // app's own package.
            val value = draft.primaryValue
            val isCustomScheme = runCatching {
                Uri.parse(value).scheme.equals("xinhongnfc", ignoreCase = true)
            }.getOrDefault(false)
            if (isCustomScheme) {
                records += NdefRecord.createApplicationRecord("com.melratix.xhnfc")
            }
        }

        return NdefMessage(records.toTypedArray())
    }

    private fun buildTextRecord(value: String): NdefRecord {
        // Falls back to zh when the default locale has a blank language code.
        val language = Locale.getDefault().language.ifBlank { "zh" }
        val languageBytes = language.toByteArray(StandardCharsets.US_ASCII)
        val payload = value.toByteArray(StandardCharsets.UTF_8)
        // The status byte holds the language length with bit 7 clear, which decodeText reads as
        // UTF-8. Language en with text Hi gives 02 65 6E 48 69.
        val statusByte = languageBytes.size.toByte()
        val data = ByteArray(1 + languageBytes.size + payload.size)
        data[0] = statusByte
        System.arraycopy(languageBytes, 0, data, 1, languageBytes.size)
        System.arraycopy(payload, 0, data, 1 + languageBytes.size, payload.size)
        return NdefRecord(
            NdefRecord.TNF_WELL_KNOWN,
            NdefRecord.RTD_TEXT,
            ByteArray(0),
            data,
        )
    }

    // code is the single identifier byte written in place of value at the start of a URI payload.
    private data class UriPrefix(val code: Int, val value: String)

    // Longer prefixes come before their shorter forms so the most specific one matches first.
    private val uriPrefixes = listOf(
        UriPrefix(0x07, "ftp://anonymous:anonymous@"),
        UriPrefix(0x01, "http://www."),
        UriPrefix(0x02, "https://www."),
        UriPrefix(0x1E, "urn:epc:id:"),
        UriPrefix(0x1F, "urn:epc:tag:"),
        UriPrefix(0x20, "urn:epc:pat:"),
        UriPrefix(0x21, "urn:epc:raw:"),
        UriPrefix(0x08, "ftp://ftp."),
        UriPrefix(0x03, "http://"),
        UriPrefix(0x04, "https://"),
        UriPrefix(0x10, "telnet://"),
        UriPrefix(0x18, "btspp://"),
        UriPrefix(0x19, "btl2cap://"),
        UriPrefix(0x1A, "btgoep://"),
        UriPrefix(0x1B, "tcpobex://"),
        UriPrefix(0x1C, "irdaobex://"),
        UriPrefix(0x1D, "file://"),
        UriPrefix(0x22, "urn:epc:"),
        UriPrefix(0x23, "urn:nfc:"),
        UriPrefix(0x09, "ftps://"),
        UriPrefix(0x0A, "sftp://"),
        UriPrefix(0x0B, "smb://"),
        UriPrefix(0x0C, "nfs://"),
        UriPrefix(0x0D, "ftp://"),
        UriPrefix(0x0E, "dav://"),
        UriPrefix(0x06, "mailto:"),
        UriPrefix(0x12, "rtsp://"),
        UriPrefix(0x0F, "news:"),
        UriPrefix(0x11, "imap:"),
        UriPrefix(0x13, "urn:"),
        UriPrefix(0x14, "pop:"),
        UriPrefix(0x15, "sip:"),
        UriPrefix(0x16, "sips:"),
        UriPrefix(0x17, "tftp:"),
        UriPrefix(0x05, "tel:"),
    )

    // The first listed prefix that matches case-insensitively is replaced by its code. tel:123
    // becomes 05 followed by the bytes of 123, and a value with no listed prefix gets code 00 plus
    // the whole text. Blank input fails require with IllegalArgumentException.
    internal fun buildUriPayload(rawValue: String): ByteArray {
        val trimmed = rawValue.trim()
        require(trimmed.isNotEmpty()) { "URI 内容不能为空。" }

        val matchedPrefix = uriPrefixes.firstOrNull { prefix ->
            trimmed.startsWith(prefix.value, ignoreCase = true)
        }
        val identifierCode = matchedPrefix?.code ?: 0x00
        val remainder = if (matchedPrefix != null) {
            trimmed.substring(matchedPrefix.value.length)
        } else {
            trimmed
        }

        return byteArrayOf(identifierCode.toByte()) + remainder.toByteArray(StandardCharsets.UTF_8)
    }

    private fun buildUriRecord(rawValue: String): NdefRecord {
        return NdefRecord(
            NdefRecord.TNF_WELL_KNOWN,
            NdefRecord.RTD_URI,
            ByteArray(0),
            buildUriPayload(rawValue),
        )
    }

    // Subject and body are encoded with Uri.encode and joined with &, subject first; the address
    // is inserted as typed. A subject of Hi there with no body makes the URI end in
    // ?subject=Hi%20there.
    private fun buildMailtoUri(draft: WriteDraft): String {
        val query = listOf(
            draft.secondaryValue.takeIf(String::isNotBlank)?.let { "subject=${Uri.encode(it)}" },
            draft.tertiaryValue.takeIf(String::isNotBlank)?.let { "body=${Uri.encode(it)}" },
        ).filterNotNull().joinToString("&")

        return if (query.isEmpty()) {
            "mailto:${draft.primaryValue}"
        } else {
            "mailto:${draft.primaryValue}?$query"
        }
    }

    private fun buildSmsUri(draft: WriteDraft): String {
        // secondaryValue becomes an encoded body parameter; if it is blank, only sms: and the
        // number remain.
        val query = draft.secondaryValue.takeIf(String::isNotBlank)?.let {
            "body=${Uri.encode(it)}"
        }
        return if (query == null) {
            "sms:${draft.primaryValue}"
        } else {
            "sms:${draft.primaryValue}?$query"
        }
    }

    // Builds a vCard 3.0 with one property per line, joined by \n. FN is always written, even for
    // a blank personName, and each optional property appears only when non-blank, escaped by
    // vCardEscaped.
    private fun buildVCardPayload(draft: WriteDraft): ByteArray {
        return listOf(
            "BEGIN:VCARD",
            "VERSION:3.0",
            "FN:${draft.personName.vCardEscaped()}",
            draft.organization.takeIf(String::isNotBlank)?.let { "ORG:${it.vCardEscaped()}" },
            draft.primaryValue.takeIf(String::isNotBlank)?.let { "TEL;TYPE=CELL:${it.vCardEscaped()}" },
            draft.secondaryValue.takeIf(String::isNotBlank)?.let { "EMAIL;TYPE=INTERNET:${it.vCardEscaped()}" },
            draft.tertiaryValue.takeIf(String::isNotBlank)?.let { "URL:${it.vCardEscaped()}" },
            draft.notes.takeIf(String::isNotBlank)?.let { "NOTE:${it.vCardEscaped()}" },
            "END:VCARD",
        ).filterNotNull().joinToString("\n").toByteArray(StandardCharsets.UTF_8)
    }

    // Blank values throw before anything is written. A value with a URI scheme becomes a URI
    // record. Any other value is stored as UTF-8 text in a MIME record whose type is
    // resolvedMimeType, else the kind's default, else application/octet-stream.
    private fun buildMediaRecord(draft: WriteDraft): NdefRecord {
        val value = draft.primaryValue.trim()
        if (value.isEmpty()) {
            throw IllegalStateException("请先填写要写入的内容。")
        }

        val uri = runCatching { Uri.parse(value) }.getOrNull()
        if (!uri?.scheme.isNullOrBlank()) {
            return buildUriRecord(value)
        }

        val mimeType = draft.resolvedMimeType.takeIf(String::isNotBlank)
            ?: draft.kind.defaultMediaMimeType
            ?: "application/octet-stream"

        return NdefRecord.createMime(
            mimeType,
            value.toByteArray(StandardCharsets.UTF_8),
        )
    }

    private fun emptyTagRecord(
        tag: Tag,
        mode: ReadMode,
        title: String,
        extraPayloads: List<NdefPayloadSummary>,
    ): ScanRecord {
        // The list holds extraPayloads, then the UID in hex when the tag has one, then the tech
        // class names cut to their last segment and joined with a dot; android.nfc.tech.NfcA shows
        // as NfcA.
        val detail = mutableListOf<NdefPayloadSummary>().apply {
            addAll(extraPayloads)
            tag.id.takeIf { it.isNotEmpty() }?.let { uid ->
                add(
                    NdefPayloadSummary(
                        type = "标签 UID",
                        value = uid.toHexString(),
                    ),
                )
            }
            tag.techList.map { technology -> technology.substringAfterLast('.') }
                .takeIf { it.isNotEmpty() }
                ?.let { technologies ->
                    add(
                        NdefPayloadSummary(
                            type = "支持协议",
                            value = technologies.joinToString(" · "),
                        ),
                    )
                }
        }

        return ScanRecord(
            headline = "已识别标签",
            detail = title,
            mode = mode,
            payloads = detail.ifEmpty {
                listOf(
                    NdefPayloadSummary(
                        type = "状态",
                        value = title,
                    ),
                )
            },
        )
    }

    // Wraps six inner TLVs in one outer 100E TLV. parseWifiPayload reads this layout back: 1045
    // comes from primaryValue, 1003 from the auth code and 100F from the cipher code.
    // secondaryValue goes into 1027 as UTF-8.
    private fun buildWifiPayload(draft: WriteDraft): ByteArray {
        // The enums become two-byte codes through authBytes and cryptBytes; WPA2_PERSONAL, for
        // example, gives 00 20.
        val authType = authBytes(WiFiAuthType.fromRawValue(draft.tertiaryValue))
        val cryptType = cryptBytes(WiFiCryptType.fromRawValue(draft.quaternaryValue))
        return tlv(
            tagHigh = 0x10,
            tagLow = 0x0E,
            value = (
                listOf(
                    tlv(0x10, 0x26, byteArrayOf(0x00, 0x01, 0x01)),
                    tlv(0x10, 0x45, draft.primaryValue.toByteArray(StandardCharsets.UTF_8)),
                    tlv(0x10, 0x03, authType),
                    tlv(0x10, 0x0F, cryptType),
                    tlv(0x10, 0x27, draft.secondaryValue.toByteArray(StandardCharsets.UTF_8)),
                    tlv(0x10, 0x20, byteArrayOf(-1, -1, -1, -1, -1, -1)),
                )
            ).flattenToByteArray(),
        )
    }

    private fun buildBluetoothPayload(macAddress: String): ByteArray {
        // Colons are removed and letters uppercased. Anything other than exactly 12 hex digits,
        // including a dash-separated address, fails require with IllegalArgumentException.
        val normalizedMac = macAddress.replace(":", "").uppercase(Locale.US)
        require(
            normalizedMac.length == 12 &&
                normalizedMac.all { ch -> ch.isDigit() || ch in 'A'..'F' },
        ) {
            "蓝牙地址格式不正确。"
        }

        // Eight bytes in all: the two header bytes 08 00, then the six address bytes.
        val payload = ByteArray(8)
        payload[0] = 0x08
        payload[1] = 0x00

        // The address is stored least significant byte first.
        var byteIndex = 2
        // Hex pairs are read from the end of the string, so 112233445566 fills bytes 2 to 7 with
        // 66 55 44 33 22 11.
        for (index in normalizedMac.length - 2 downTo 0 step 2) {
            payload[byteIndex++] = normalizedMac.substring(index, index + 2).toInt(16).toByte()
        }
        return payload
    }

    private fun buildXiaomiPayload(draft: WriteDraft): ByteArray {
        // Dashes become colons and letters uppercase, and the result must be six colon-separated
        // hex pairs. Unlike buildBluetoothPayload, the address stays as text inside the payload.
        val bluetoothMac = draft.primaryValue.replace("-", ":").uppercase(Locale.US)
        require(Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$").matches(bluetoothMac)) {
            "蓝牙地址格式不正确。"
        }

        return xiaomiContainerData(
            xiaomiHandoffData(
                deviceType = XiaomiDeviceType.fromRawValue(draft.secondaryValue),
                bluetoothMac = bluetoothMac,
                enableLyra = draft.isEnabled,
            ),
        )
    }

    /**
     * Checks run in order: a URI (other than an external type's) wins, then a well-known text
     * record with non-blank text, then the Wi-Fi and Bluetooth parsers keyed on the type string.
     */
    private fun summarizeRecord(record: NdefRecord): NdefPayloadSummary {
        // The record id in hex, or a placeholder when the record has none.
        val identifier = record.id.toHexString().ifBlank { "无" }
        // NdefRecord.toUri also returns a URI for external types, so those are skipped here and
        // described by their type string instead.
        record.toUri()?.takeIf { record.tnf != NdefRecord.TNF_EXTERNAL_TYPE }?.let { uri ->
            return NdefPayloadSummary(
                type = "URI",
                value = uri.toString(),
                identifier = identifier,
            )
        }

        // decodeText can succeed on any payload, so the type must also equal RTD_TEXT. A blank
        // decoded text falls through.
        decodeText(record.payload)?.takeIf { it.isNotBlank() && record.type.contentEquals(NdefRecord.RTD_TEXT) }?.let { text ->
            return NdefPayloadSummary(
                type = "Text",
                value = text,
                identifier = identifier,
            )
        }

        // A blank type shows the TNF label instead, so an empty record shows Empty. Unknown types
        // show the payload as UTF-8 text, then as hex when that is blank, then a placeholder.
        val rawType = record.type.decodeToStringSafe().ifBlank { tnfLabel(record.tnf) }
        val value = when (rawType) {
            "application/vnd.wfa.wsc" -> parseWifiPayload(record.payload)
            "application/vnd.bluetooth.ep.oob" -> parseBluetoothPayload(record.payload)
            else -> record.payload.decodeToStringSafe().ifBlank { record.payload.toHexString().ifBlank { "空载荷" } }
        }

        return NdefPayloadSummary(
            type = displayType(rawType),
            value = value,
            identifier = identifier,
        )
    }

    private fun displayType(rawType: String): String {
        return when (rawType) {
            "application/vnd.wfa.wsc" -> "Wi-Fi"
            "application/vnd.bluetooth.ep.oob" -> "蓝牙"
            else -> rawType
        }
    }

    private fun tnfLabel(tnf: Short): String {
        return when (tnf) {
            NdefRecord.TNF_EMPTY -> "Empty"
            NdefRecord.TNF_WELL_KNOWN -> "Well Known"
            NdefRecord.TNF_MIME_MEDIA -> "MIME"
            NdefRecord.TNF_ABSOLUTE_URI -> "Absolute URI"
            NdefRecord.TNF_EXTERNAL_TYPE -> "External"
            else -> "Other"
        }
    }

    // Bit 7 of the status byte selects UTF-16 over UTF-8, and the low six bits give the language
    // length to skip; 02 65 6E 48 69 yields Hi. A language length that runs past the payload
    // returns null.
    private fun decodeText(payload: ByteArray): String? {
        if (payload.isEmpty()) return null
        val status = payload[0].toInt()
        val charset = if ((status and 0x80) == 0) StandardCharsets.UTF_8 else StandardCharsets.UTF_16
        val languageLength = status and 0x3F
        val textOffset = 1 + languageLength
        if (textOffset > payload.size) return null
        return runCatching {
            String(payload, textOffset, payload.size - textOffset, charset)
        }.getOrNull()
    }

    // Only the eight-byte builder layout is decoded. Bytes 2 to 7 are reversed into colon form, so
    // the builder example reads back as 11:22:33:44:55:66; other sizes show as hex.
    private fun parseBluetoothPayload(payload: ByteArray): String {
        if (payload.size != 8) {
            return payload.toHexString()
        }
        return payload
            .copyOfRange(2, payload.size)
            .reversedArray()
            .joinToString(":") { byte -> String.format("%02X", byte.toInt() and 0xFF) }
    }

    // Requires an outer 100E entry. Its inner TLVs supply the text in 1045 and labels for 1003 and
    // 100F. Unknown codes give empty labels, which are dropped, and if nothing remains the whole
    // payload shows as hex.
    private fun parseWifiPayload(payload: ByteArray): String {
        val tlv = parseTlvPayload(payload)
        val wsc = tlv["100E"] ?: return payload.toHexString()
        val inner = parseTlvPayload(wsc)
        return listOf(
            inner["1045"]?.decodeToStringSafe().orEmpty(),
            authTitle(inner["1003"]),
            cryptTitle(inner["100F"]),
        ).filter(String::isNotBlank)
            .joinToString(" · ")
            .ifBlank { payload.toHexString() }
    }

    // Each entry is two tag bytes, a two-byte big-endian length, then the value; 10 45 00 03 61 62
    // 63 maps key 1045 to abc. Parsing stops at a header shorter than four bytes or a length past
    // the end, keeping the entries parsed so far. A repeated tag keeps its last value.
    private fun parseTlvPayload(payload: ByteArray): Map<String, ByteArray> {
        val result = linkedMapOf<String, ByteArray>()
        var index = 0
        while (index + 4 <= payload.size) {
            val tagHigh = payload[index].toInt() and 0xFF
            val tagLow = payload[index + 1].toInt() and 0xFF
            val length = ((payload[index + 2].toInt() and 0xFF) shl 8) or
                (payload[index + 3].toInt() and 0xFF)
            val valueStart = index + 4
            val valueEnd = valueStart + length
            if (valueEnd > payload.size) break
            result[String.format("%02X%02X", tagHigh, tagLow)] =
                payload.copyOfRange(valueStart, valueEnd)
            index = valueEnd
        }
        return result
    }

    // Inverse of authBytes, compared as hex text: every code authBytes writes maps back to its
    // title, and anything else gives an empty string.
    private fun authTitle(payload: ByteArray?): String {
        return when (payload?.toHexString()) {
            "0001" -> WiFiAuthType.OPEN.title
            "0002" -> WiFiAuthType.WPA_PERSONAL.title
            "0004" -> WiFiAuthType.SHARED.title
            "0008" -> WiFiAuthType.WPA_ENTERPRISE.title
            "0010" -> WiFiAuthType.WPA2_ENTERPRISE.title
            "0020" -> WiFiAuthType.WPA2_PERSONAL.title
            "0022" -> WiFiAuthType.WPA_WPA2_PERSONAL.title
            else -> ""
        }
    }

    // Inverse of cryptBytes in the same way; an unknown or missing code gives an empty string.
    private fun cryptTitle(payload: ByteArray?): String {
        return when (payload?.toHexString()) {
            "0001" -> WiFiCryptType.NONE.title
            "0002" -> WiFiCryptType.WEP.title
            "0004" -> WiFiCryptType.TKIP.title
            "0008" -> WiFiCryptType.AES.title
            "000C" -> WiFiCryptType.AES_TKIP.title
            else -> ""
        }
    }

    // The when has no else branch, so a new WiFiAuthType won't compile without a code here.
    // authTitle needs its matching entry added by hand.
    private fun authBytes(auth: WiFiAuthType): ByteArray {
        return when (auth) {
            WiFiAuthType.OPEN -> byteArrayOf(0x00, 0x01)
            WiFiAuthType.WPA_PERSONAL -> byteArrayOf(0x00, 0x02)
            WiFiAuthType.SHARED -> byteArrayOf(0x00, 0x04)
            WiFiAuthType.WPA_ENTERPRISE -> byteArrayOf(0x00, 0x08)
            WiFiAuthType.WPA2_ENTERPRISE -> byteArrayOf(0x00, 0x10)
            WiFiAuthType.WPA2_PERSONAL -> byteArrayOf(0x00, 0x20)
            WiFiAuthType.WPA_WPA2_PERSONAL -> byteArrayOf(0x00, 0x22)
        }
    }

    private fun cryptBytes(crypt: WiFiCryptType): ByteArray {
        return when (crypt) {
            WiFiCryptType.NONE -> byteArrayOf(0x00, 0x01)
            WiFiCryptType.WEP -> byteArrayOf(0x00, 0x02)
            WiFiCryptType.TKIP -> byteArrayOf(0x00, 0x04)
            WiFiCryptType.AES -> byteArrayOf(0x00, 0x08)
            WiFiCryptType.AES_TKIP -> byteArrayOf(0x00, 0x0C)
        }
    }

    // Shows the TNF as a number and the type as hex, with a placeholder for an empty payload; used
    // in the verification error.
    private fun debugSummary(record: NdefRecord): String {
        val payloadHex = record.payload.toHexString()
        return "TNF=${record.tnf.toInt()}, type=${record.type.toHexString()}, payload=" +
            payloadHex.ifBlank { "空载荷" }
    }

    // The trimmed value is percent-encoded once and appended after the codeContent parameter at
    // the end of a fixed, already encoded link.
    private fun buildAlipayCollectionUrl(rawValue: String): String {
        return "https://render.alipay.com/p/s/ulink/sn?s=dc&scheme=alipay%3A%2F%2Fnfc%2Fapp%3Fid%3D10000007%26actionType%3Droute%26codeContent%3D" +
            Uri.encode(rawValue.trim())
    }

    // Layout: two fixed lead bytes, the device type as four big-endian bytes, a zero byte, and the
    // length-prefixed TAG_DISCOVERED text. Label, length, value triples follow for MIRROR, the
    // address text and, when enableLyra is true, a one-byte flag.
    private fun xiaomiHandoffData(
        deviceType: XiaomiDeviceType,
        bluetoothMac: String,
        enableLyra: Boolean,
    ): ByteArray {
        val fixedPayload = "TAG_DISCOVERED".toByteArray(StandardCharsets.UTF_8)
        val optionalFields = mutableListOf<Pair<Byte, ByteArray>>(
            101.toByte() to "MIRROR".toByteArray(StandardCharsets.UTF_8),
            1.toByte() to bluetoothMac.toByteArray(StandardCharsets.UTF_8),
        )
        if (enableLyra) {
            optionalFields += 121.toByte() to byteArrayOf(1)
        }

        return buildList<Byte> {
            add(39)
            add(23)
            // ByteBuffer writes big-endian by default, so a value of 1 becomes 00 00 00 01.
            addAll(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(deviceType.value).array().toList())
            add(0)
            add(fixedPayload.size.toByte())
            addAll(fixedPayload.toList())
            optionalFields.forEach { (label, value) ->
                add(label)
                // Each length takes one byte; the MIRROR entry is its label, then 06, then six
                // ASCII bytes.
                add(value.size.toByte())
                addAll(value.toList())
            }
        }.toByteArray()
    }

    // Field 1 holds an embedded message whose field 9 carries appData, alongside fixed varint,
    // bytes and string fields.
    private fun xiaomiContainerData(appData: ByteArray): ByteArray {
        return protoMessage(
            protoBytesField(
                fieldNumber = 1,
                value = protoMessage(
                    protoVarintField(1, 1),
                    protoVarintField(2, 13),
                    protoBytesField(4, byteArrayOf(3)),
                    protoStringField(5, "MI-NFCTAG"),
                    protoVarintField(7, 15),
                    protoBytesField(9, appData),
                    protoVarintField(13, 16378),
                ),
            ),
        )
    }

    private fun protoMessage(vararg fields: ByteArray): ByteArray {
        // Fields are concatenated in argument order; nothing sorts or checks field numbers.
        return fields.toList().flattenToByteArray()
    }

    private fun protoVarintField(fieldNumber: Int, value: Long): ByteArray {
        // The tag byte is fieldNumber shl 3 with wire type 0, followed by the varint; field 13
        // gives tag 68. One tag byte holds field numbers up to 15, and every field used here is at
        // most 13.
        return byteArrayOf((fieldNumber shl 3).toByte()) + protoVarint(value)
    }

    private fun protoBytesField(fieldNumber: Int, value: ByteArray): ByteArray {
        // Wire type 2 means tag, varint length, then bytes; field 5 with the nine bytes of
        // MI-NFCTAG starts 2A 09.
        return byteArrayOf(((fieldNumber shl 3) or 2).toByte()) +
            protoVarint(value.size.toLong()) +
            value
    }

    private fun protoStringField(fieldNumber: Int, value: String): ByteArray {
        return protoBytesField(
            fieldNumber = fieldNumber,
            value = value.toByteArray(StandardCharsets.UTF_8),
        )
    }

    // Seven bits per byte, lowest first, with bit 7 set on every byte but the last: 300 encodes as
    // AC 02 and 0 as a single 00. ushr shifts zeros in, so negative values end after ten bytes
    // instead of looping.
    private fun protoVarint(value: Long): ByteArray {
        var remaining = value
        val bytes = mutableListOf<Byte>()
        do {
            var current = (remaining and 0x7F).toInt().toByte()
            remaining = remaining ushr 7
            if (remaining != 0L) {
                current = (current.toInt() or 0x80).toByte()
            }
            bytes += current
        } while (remaining != 0L)
        return bytes.toByteArray()
    }

    // Two tag bytes, then the value length as two big-endian bytes, so a three-byte value gets 00
    // 03.
    private fun tlv(tagHigh: Int, tagLow: Int, value: ByteArray): ByteArray {
        val length = value.size
        return byteArrayOf(
            tagHigh.toByte(),
            tagLow.toByte(),
            ((length shr 8) and 0xFF).toByte(),
            (length and 0xFF).toByte(),
        ) + value
    }

    // TNF_EMPTY with empty type, id and payload; this is the record clear writes.
    private fun emptyRecord(): NdefRecord {
        return NdefRecord(
            NdefRecord.TNF_EMPTY,
            ByteArray(0),
            ByteArray(0),
            ByteArray(0),
        )
    }
}
