/*
 * Drives the read tab and its history with the Compose test rule from AppTestBase. Each test
 * presents in-memory FakeTag tags with tap(), then checks both the text on screen and the history
 * that AppStorage has saved. The last test seeds storage before start(), so its records exist on
 * first launch.
 */
package com.melratix.xhnfc.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.melratix.xhnfc.data.AppStorage
import com.melratix.xhnfc.model.NdefPayloadSummary
import com.melratix.xhnfc.model.ReadMode
import com.melratix.xhnfc.model.ScanRecord
import com.melratix.xhnfc.testing.FakeTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 3 (read a tag) and 4 (history) on the READ tab. */
class ReadHistoryTest : AppTestBase() {
    private val link = "https://example.com/a"

    /**
     * A new AppStorage on each call reads what the app has saved at that moment, so a size check
     * right after a tap sees exactly what that tap stored.
     */
    private fun history() = AppStorage(app).loadScanHistory()

    /**
     * Waits for idle after the click so the next assertion sees the recomposed screen.
     */
    private fun icon(description: String) {
        rule.onNodeWithContentDescription(description).performClick()
        idle()
    }

    @Test fun autoReadOpensTheRecordAndTheSameTagWithinThreeSecondsIsIgnored() {
        start()
        val fake = FakeTag.ndef(message = uri(link))
        tap(fake.tag())
        assertTrue(shown("记录详情"))
        assertTrue(shown("类型：URI"))
        assertEquals(listOf(link), history().map { it.headline })
        // The same FakeTag, with the same uid, right after the first tap adds no record; the tag
        // from withId(2) differs only by id and is recorded.
        tap(fake.tag())
        assertEquals(1, history().size)
        tap(fake.tag().withId(2))
        assertEquals(2, history().size)
    }

    @Test fun unsupportedModeShowsItsMessageAndM1ModeReadsClassicOnly() {
        start()
        // Selecting this mode only shows its failure message, and a tag tapped while it is
        // selected adds nothing to history.
        click("公交卡")
        assertTrue(shown("操作失败"))
        assertTrue(shown("Android 首批迁移先只接入 NDEF 读卡。"))
        tap(FakeTag.ndef(message = uri(link)).tag())
        assertTrue(history().isEmpty())
        click("M1 卡")
        // An NDEF tag is refused in M1 mode; the MIFARE Classic tag built with default keys then
        // reads in all 16 sectors.
        tap(FakeTag.ndef(message = uri(link)).tag())
        assertTrue(shown("该标签不是 MIFARE Classic 卡，请切换到自动识别或 NDEF 模式。"))
        assertTrue(shown("操作失败"))
        tap(FakeTag.mifareClassic().tag())
        assertTrue(shown("记录详情"))
        assertTrue(shown("已读取 16 / 16 个扇区"))
        assertTrue(shown("M1 扇区数据"))
        assertEquals(ReadMode.MIFARE_CLASSIC, history().single().mode)
    }

    @Test fun historyBackRestartUseForWriteAndClear() {
        start()
        tap(FakeTag.ndef(message = uri(link)).tag())
        icon("返回")
        assertTrue(shown("读取记录"))
        assertFalse(shown("记录详情"))
        // The record was saved before the restart, so the history list still offers it afterwards.
        restart()
        icon("读取记录")
        click(link)
        assertTrue(shown("记录详情"))
        click("用于写入")
        // Matches an editable field that carries both the label and the link, which is the URL
        // field prefilled from the record.
        rule.onNode(hasSetTextAction() and hasText("网址") and hasText(link)).assertExists()
        click("读卡")
        icon("返回")
        click("清空")
        assertTrue(shown("暂无读取记录，读取标签后会显示在这里"))
        assertTrue(history().isEmpty())
        icon("关闭")
        assertTrue(shown("读卡模式"))
    }

    @Test fun musicRecordGoesToMusicTabAndWriteTabCopiesARecord() {
        fun record(value: String) = ScanRecord(mode = ReadMode.AUTO, headline = value, detail = "URI", payloads = listOf(NdefPayloadSummary(type = "URI", value = value)))
        AppStorage(app).saveScanHistory(listOf(record("orpheus://song/7/?autoplay=1"), record("tel:10086")))
        start()
        icon("读取记录")
        click("orpheus://song/7/?autoplay=1")
        click("用于写入")
        rule.onNode(hasSetTextAction() and hasText("Scheme 链接") and hasText("orpheus://song/7/?autoplay=1")).assertExists()
        assertTrue(shown("网易云"))
        click("写卡")
        assertTrue(shown("从读取记录复制"))
        click("tel:10086")
        // The tel: link fills the phone field with just the number 10086.
        rule.onNode(hasSetTextAction() and hasText("电话号码") and hasText("10086")).assertExists()
    }
}
