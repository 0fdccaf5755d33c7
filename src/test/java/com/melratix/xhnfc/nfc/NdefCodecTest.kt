/*
 * Writes every writable draft kind through NdefCodec to fake NDEF tags and reads each one back. It
 * also checks app records, the details for blank, read-only and foreign tags, formatting on write,
 * and the refusals and read-back failures of write and clear. Each round trip chains
 * NdefCodec.write, NdefCodec.read on the same fake and toDraft, so writer, reader and draft
 * mapping must all agree. Errors are expected as IllegalStateException carrying a user-facing
 * message.
 */
package com.melratix.xhnfc.nfc

import com.melratix.xhnfc.model.DraftPayloadKind
import com.melratix.xhnfc.model.DraftPayloadKind.*
import com.melratix.xhnfc.model.ReadMode
import com.melratix.xhnfc.model.WriteDraft
import com.melratix.xhnfc.testing.FakeTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NdefCodecTest {
    /**
     * type and value are what the first read payload should show, and draftKind is what toDraft
     * maps back to, which can differ from the kind written.
     */
    private class Case(val draft: WriteDraft, val type: String, val value: String, val draftKind: DraftPayloadKind)

    /**
     * The app's own media link; its kind query parameter decides the media kind on read.
     */
    private val media = "xinhongnfc://media/open?id=42&kind="
    /**
     * Holds one case per write kind. ALIPAY_COLLECTION is wrapped in a link whose query carries
     * the original percent-encoded, and it reads back as URL. WIFI and XIAOMI_HANDOFF read back as
     * TEXT. Email and SMS bodies are written as percent-encoded UTF-8.
     */
    private val cases = mapOf(
        TEXT to Case(WriteDraft(kind = TEXT, primaryValue = "你好 NFC"), "Text", "你好 NFC", TEXT),
        URL to Case(WriteDraft(kind = URL, primaryValue = " https://example.com/a?b=1 "), "URI", "https://example.com/a?b=1", URL),
        PICTURE to Case(WriteDraft(kind = PICTURE, primaryValue = media + "picture"), "URI", media + "picture", PICTURE),
        VIDEO to Case(WriteDraft(kind = VIDEO, primaryValue = media + "video"), "URI", media + "video", VIDEO),
        AUDIO to Case(WriteDraft(kind = AUDIO, primaryValue = media + "audio"), "URI", media + "audio", AUDIO),
        ALIPAY_COLLECTION to Case(
            WriteDraft(kind = ALIPAY_COLLECTION, primaryValue = "https://qr.alipay.com/x1"), "URI",
            "https://render.alipay.com/p/s/ulink/sn?s=dc&scheme=alipay%3A%2F%2Fnfc%2Fapp%3Fid%3D10000007%26actionType%3Droute%26codeContent%3Dhttps%3A%2F%2Fqr.alipay.com%2Fx1",
            URL,
        ),
        WIFI to Case(
            WriteDraft.forKind(WIFI).copy(primaryValue = "HomeWifi", secondaryValue = "secret123"),
            "Wi-Fi", "HomeWifi · WPA2 个人 · AES", TEXT,
        ),
        BLUETOOTH to Case(WriteDraft(kind = BLUETOOTH, primaryValue = "00:11:22:aa:bb:cc"), "蓝牙", "00:11:22:AA:BB:CC", BLUETOOTH),
        VCARD to Case(
            WriteDraft(kind = VCARD, primaryValue = "13800000000", personName = "张三", organization = "锌鸿"), "text/vcard",
            "BEGIN:VCARD\nVERSION:3.0\nFN:张三\nORG:锌鸿\nTEL;TYPE=CELL:13800000000\nEND:VCARD", VCARD,
        ),
        PHONE to Case(WriteDraft(kind = PHONE, primaryValue = "13800000000"), "URI", "tel:13800000000", PHONE),
        EMAIL to Case(
            WriteDraft(kind = EMAIL, primaryValue = "a@b.com", secondaryValue = "Hi", tertiaryValue = "你好"), "URI",
            "mailto:a@b.com?subject=Hi&body=%E4%BD%A0%E5%A5%BD", EMAIL,
        ),
        SMS to Case(WriteDraft(kind = SMS, primaryValue = "10086", secondaryValue = "查询"), "URI", "sms:10086?body=%E6%9F%A5%E8%AF%A2", SMS),
        OPEN_APP to Case(WriteDraft(kind = OPEN_APP, primaryValue = "com.example.app"), "android.com:pkg", "com.example.app", OPEN_APP),
        CUSTOM_SCHEME to Case(WriteDraft(kind = CUSTOM_SCHEME, primaryValue = "myapp://open"), "application/vnd.example.scheme", "myapp://open", CUSTOM_SCHEME),
        XIAOMI_HANDOFF to Case(
            WriteDraft.forKind(XIAOMI_HANDOFF).copy(primaryValue = "aa-bb-cc-dd-ee-ff"),
            "com.xiaomi.mi_connect_service:externaltype", "AA:BB:CC:DD:EE:FF", TEXT,
        ),
    )

    @Test
    fun everyWriteKindReadsBackToItsSummaryAndDraft() {
        // Fails when a write kind has no case, or a case has no write kind.
        assertEquals(DraftPayloadKind.writeKinds.toSet(), cases.keys)
        val mismatches = DraftPayloadKind.writeKinds.mapNotNull { kind ->
            val case = cases.getValue(kind)
            // A fresh tag per kind, so no case reads a previous case's write.
            val fake = FakeTag.ndef(capacity = 888)
            val written = NdefCodec.write(fake.tag(), case.draft)
            val record = NdefCodec.read(fake.tag(), ReadMode.AUTO)
            val first = record.payloads.first()
            // The XIAOMI_HANDOFF value read back may carry more than the address, so a value
            // containing the expected address counts as a match.
            val value = if (kind == XIAOMI_HANDOFF && case.value in first.value) case.value else first.value
            val actual = listOf(written, first.type, value, record.detail, record.toDraft().kind)
            // write returns a confirmation quoting the trimmed normalizedTitle, and the record
            // detail is expected to equal the first payload's type.
            val expected = listOf("已写入“${case.draft.normalizedTitle.trim()}”", case.type, case.value, case.type, case.draftKind)
            "$kind: $actual".takeIf { actual != expected }
        }
        // Collecting mismatches rather than asserting inside the loop reports every failing kind
        // in one run.
        assertEquals(emptyList<String>(), mismatches)
    }

    @Test
    fun mediaLinksAndMusicCardsCarryTheirAppRecord() {
        val fake = FakeTag.ndef(capacity = 888)
        NdefCodec.write(fake.tag(), WriteDraft(kind = PICTURE, primaryValue = media + "picture"))
        // A media link is followed by a second record naming the app package.
        assertEquals("com.melratix.xhnfc", NdefCodec.read(fake.tag(), ReadMode.NDEF).payloads[1].value)

        // A music card with an orpheus scheme gets that app's package as the second record, and
        // toDraft turns it back into MUSIC_CARD titled with the platform name.
        NdefCodec.write(fake.tag(), WriteDraft.forKind(MUSIC_CARD).copy(primaryValue = "orpheus://song/1/?autoplay=1"))
        val record = NdefCodec.read(fake.tag(), ReadMode.NDEF)
        assertEquals(listOf("orpheus://song/1/?autoplay=1", "com.netease.cloudmusic"), record.payloads.map { it.value })
        assertEquals(MUSIC_CARD, record.toDraft().kind)
        assertEquals("网易云", record.toDraft().title)
    }

    @Test
    fun emptyAndForeignTagsGetTheirOwnDetail() {
        // A blank tag still lists capacity, writability and tech list as payloads, and 137 is the
        // capacity given to the fake.
        val blank = NdefCodec.read(FakeTag.ndef(capacity = 137).tag(), ReadMode.AUTO)
        assertEquals("已识别标签" to "空白 NDEF 标签", blank.headline to blank.detail)
        assertEquals(listOf("137 bytes", "可写入"), blank.payloads.take(2).map { it.value })
        assertEquals("NfcA · Ndef", blank.payloads.first { it.type == "支持协议" }.value)

        val readOnly = NdefCodec.read(FakeTag.ndef(writable = false).tag(), ReadMode.AUTO)
        assertEquals("只读 NDEF 标签", readOnly.detail)
        assertEquals("只读", readOnly.payloads.first { it.type == "可写状态" }.value)

        // A formatable tag without NDEF gets its own detail.
        assertEquals("可格式化空白标签", NdefCodec.read(FakeTag.formatable().tag(), ReadMode.AUTO).detail)
        val foreign = NdefCodec.read(FakeTag.nfcA().tag(), ReadMode.AUTO)
        assertEquals("非 NDEF 标签", foreign.detail)
        // The UID of a non-NDEF tag is shown as upper-case hex.
        assertEquals("0415263748596A", foreign.payloads.first { it.type == "标签 UID" }.value)
    }

    @Test
    fun writingAFormatableTagFormatsIt() {
        val fake = FakeTag.formatable()
        NdefCodec.write(fake.tag(), WriteDraft(kind = URL, primaryValue = "https://example.com"))
        // write formats a formatable tag before writing, and the fake records that it was
        // formatted.
        assertTrue(fake.formatted)
        assertEquals("https://example.com", NdefCodec.read(fake.tag(), ReadMode.AUTO).headline)
    }

    @Test
    fun refusedWritesSayWhyAndLeaveTheTag() {
        // A 100-character https URL. The regex accepts any size in the nineties, so the exact
        // encoded overhead is not pinned.
        val url = WriteDraft(kind = URL, primaryValue = "https://example.com/" + "x".repeat(80))
        val small = FakeTag.ndef(capacity = 48)
        assertTrue(failure { NdefCodec.write(small.tag(), url) }!!.matches(Regex("标签容量不足：当前内容需要 9\\d bytes，标签可用 48 bytes。.*")))
        // A refused write leaves the tag without any message.
        assertEquals(null, small.ndefMessage)
        assertEquals("该标签是只读的，无法写入。", failure { NdefCodec.write(FakeTag.ndef(writable = false).tag(), url) })
        assertEquals("该标签不支持 NDEF。", failure { NdefCodec.write(FakeTag.nfcA().tag(), url) })
        // clear refuses a non-NDEF tag with the same message as write.
        assertEquals("该标签不支持 NDEF。", failure { NdefCodec.clear(FakeTag.nfcA().tag()) })
    }

    @Test
    fun aChipThatKeepsLessThanItReportsFailsTheReadBackCheck() {
        // capacity is what the tag reports and memory is what it actually keeps. The 16 bytes
        // cannot hold this URL record, so the read-back after writing finds no NDEF record.
        val fake = FakeTag.ndef(capacity = 137, memory = 16)
        val message = failure { NdefCodec.write(fake.tag(), WriteDraft(kind = URL, primaryValue = "https://example.com/long/path")) }
        assertEquals("写入校验失败：目标链接未正确写入。实际写入：未读取到 NDEF 记录，请保持贴卡后重试。", message)
    }

    @Test
    fun clearedTagReadsBackBlank() {
        val fake = FakeTag.ndef()
        NdefCodec.write(fake.tag(), WriteDraft(kind = TEXT, primaryValue = "旧内容"))
        // clear returns its confirmation and leaves the tag reading as a blank NDEF tag.
        assertEquals("标签已清空", NdefCodec.clear(fake.tag()))
        assertEquals("空白 NDEF 标签", NdefCodec.read(fake.tag(), ReadMode.AUTO).detail)
    }

    @Test
    fun classicTagReadsAsItsDump() {
        // In MIFARE_CLASSIC mode, read returns the Classic dump: the card type as headline and one
        // raw payload per sector.
        val record = NdefCodec.read(FakeTag.mifareClassic().tag(), ReadMode.MIFARE_CLASSIC)
        assertEquals("MIFARE Classic 1K" to "已读取 16 / 16 个扇区", record.headline to record.detail)
        assertEquals(16, record.rawMifarePayloads.size)
    }

    private fun failure(block: () -> Unit): String? =
        runCatching(block).exceptionOrNull().also { assertTrue(it is IllegalStateException) }?.message
}
