/*
 * Screen tests for the music card, access card and More tabs, all driven through AppTestBase. The
 * music test serves a page from a loopback server addressed directly by port. It parses a share
 * link through the UI, then taps a fake NDEF tag and checks the two records written. The access
 * test covers the authorisation gate, a partly locked Classic dump and clearing it. The More test
 * follows the policy page, the agreement dialog, the ad's dislike path and the empty history.
 */
package com.melratix.xhnfc.ui

import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.bytedance.sdk.openadsdk.PlaceholderFeedAd
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.melratix.xhnfc.testing.FakeTag
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 8 (music card), 9 (access card) and 10 (More). */
class MusicAccessMoreTest : AppTestBase() {
    @Test fun musicLinkFromALoopbackPageIsParsedAndWritten() {
        val page = """<html><head><meta property="og:title" content="晴天"><meta name="music:musician" content="周杰伦">
            <meta property="og:image" content="https://img.example/c.jpg"></head></html>""".toByteArray()
        // Every path gets the same page, so the path in the link only has to let the parser
        // recognise the platform.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        server.start()
        try {
            start()
            click("音乐卡")
            click("解析")
            // Parsing an empty field shows the paste prompt.
            assertTrue(shown("请先粘贴音乐分享链接。"))
            val link = field("音乐分享链接")
            // The host is loopback on port 1, which matches no platform, so the
            // unsupported-platform message comes back.
            link.performTextInput("http://127.0.0.1:1/nothing")
            click("解析")
            waitFor("解析失败：当前只支持", substring = true)
            link.performTextClearance()
            // The platform host sits in the path of a link that reaches this server, and the link
            // is cut from the text around it.
            link.performTextInput("分享歌曲 http://127.0.0.1:${server.address.port}/music.163.com/song?id=123 来自网易云")
            click("解析")
            waitFor("晴天")
            assertTrue(shown("周杰伦 · 网易云"))
            assertTrue(shown("封面：https://img.example/c.jpg"))
            // The scheme field must hold the song id taken from the link.
            rule.onNode(hasSetTextAction() and hasText("Scheme 链接") and hasText("orpheus://song/123/?autoplay=1")).assertExists()
            click("写入音乐卡")
            // A capacity of 300 leaves room for both the scheme record and the app record.
            val fake = FakeTag.ndef(capacity = 300)
            tap(fake.tag())
            val records = fake.ndefMessage!!.records
            assertEquals("orpheus://song/123/?autoplay=1", records[0].toUri().toString())
            // The second record's payload is the app package as bytes.
            assertEquals("com.netease.cloudmusic", String(records[1].payload))
        } finally {
            server.stop(0)
        }
    }

    @Test fun accessCardNeedsAuthorisationThenShowsSectorsAndClears() {
        start()
        click("门禁卡")
        click("读取门禁卡")
        // Reading without the switch on shows the authorisation prompt.
        assertTrue(shown("请先确认已获得卡片所有者或管理方授权。"))
        // onNode needs a unique match, so this is the only toggleable node on screen.
        rule.onNode(isToggleable()).performClick()
        click("读取门禁卡")
        assertTrue(shown("请贴近门禁卡…"))
        // Sector 2 gets keys the reader does not open, so it shows as unreadable, while sector 1
        // opens with key A FFFFFFFFFFFF.
        tap(FakeTag.mifareClassic(keys = mapOf(2 to ("0123456789AB" to "0123456789AB"))).tag())
        assertTrue(shown("门禁卡读取完成"))
        assertTrue(shown("UID：", substring = true))
        rule.onNode(hasText("扇区 2") and hasText("无法读取")).assertExists()
        rule.onNode(hasText("扇区 1") and hasText("密钥 A：FFFFFFFFFFFF")).assertExists()
        click("扇区 1")
        // Block rows show a three-digit index then spaced hex, and the star marks 007, the trailer
        // of sector 1.
        assertTrue(shown("004  00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
        assertTrue(shown("007* 00 00 00 00 00 00 FF 07 80 69 FF FF FF FF FF FF"))
        click("清除当前卡片数据")
        // Clearing removes the sectors and brings back the start prompt.
        assertFalse(shown("扇区 1"))
        assertTrue(shown("开启授权后点击读取，再将门禁卡贴近手机背面。"))
    }

    /**
     * Waits until the last served placeholder ad's view is attached to a window.
     */
    private fun adShown() = until { PlaceholderFeedAd.lastServed?.adView?.isAttachedToWindow == true }

    @Test fun moreTabOpensPolicyAgreementHistoryAndShowsTheAd() {
        // Resets the SDK, so lastServed belongs to this test.
        TTAdSdk.reset()
        start()
        click("更多")
        adShown()
        assertEquals("广告", (PlaceholderFeedAd.lastServed!!.adView as TextView).text.toString())
        click("隐私政策")
        assertFalse(shown("快捷查看"))
        // The policy opens as a WebView on a bundled asset, found through the window roots.
        assertEquals(listOf("file:///android_asset/privacy.html"), views(WebView::class.java).map { shadowOf(it).lastLoadedUrl })
        activity().onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(shown("快捷查看"))
        click("隐私协议")
        assertTrue(shown("隐私政策提示"))
        // Opened from More, the dialog has no disagree button, only close.
        assertFalse(shown("不同意"))
        click("关闭")
        assertFalse(shown("隐私政策提示"))
        // Waits again for the ad after the dialog has closed.
        adShown()
        val ad = PlaceholderFeedAd.lastServed!!
        // Picking a dislike reason must destroy the ad.
        ad.dislikeCallback!!.onSelected(0, "不感兴趣", false)
        idle()
        assertTrue(ad.isDestroyed)
        click("读取记录")
        assertTrue(shown("暂无读取记录，读取标签后会显示在这里"))
    }
}
