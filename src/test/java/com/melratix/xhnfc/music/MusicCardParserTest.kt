/*
 * Tests MusicCardParser on share links. A platform scheme is passed through unchanged. A link that
 * carries a song id becomes a scheme without any page. Other links are fetched so that title,
 * artist and artwork can be read from meta tags. Unusable input fails with a message specific to
 * the stage that failed. @Before sets the JVM-wide http proxy properties to the loopback server,
 * and @After clears them, so the server's lifetime and the properties are bound to each test.
 */
package com.melratix.xhnfc.music

import com.melratix.xhnfc.model.MusicCardPlatform
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

/** Every http fetch goes to a loopback server acting as the proxy: pages it knows, 404 for the rest. */
@RunWith(RobolectricTestRunner::class)
class MusicCardParserTest {
    private lateinit var server: HttpServer
    /**
     * Keyed by host, path and query without a scheme, matching how the handler rebuilds the key
     * from the absolute URI of a proxied request.
     */
    private val pages = mapOf(
        "music.163.com/song?id=1" to """
            <html><head><meta property="og:title" content="晴天 - 网易云音乐">
            <meta property="og:image" content="http://p1.music.126.net/a.jpg?param=400y400">
            <meta property="music:musician" content="周杰伦"></head>
            <body><a href="/song?id=186016">x</a></body></html>""",
        "y.qq.com/n/ryqq/share" to """
            <meta content="七里香_QQ音乐" property="og:title"><meta name="description" content="七里香 - 周杰伦">
            <script>{"coverUrl":"\/\/y.gtimg.cn\/a.jpg"}</script><a href="/v8/playsong.html?songmid=003ABC">""",
        "example.com/page" to "<html><title>别的页面</title></html>",
    )
    private val parser = MusicCardParser()

    @Before
    fun startServer() {
        // Port 0 lets the OS choose a free port, which is read back for http.proxyPort.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val uri = exchange.requestURI
                // A proxied request carries an absolute URI, so the host is available. The query
                // is appended only when present, so song?id=1 on its host gives host + /song +
                // ?id=1.
                val body = pages[uri.host + uri.path + (uri.rawQuery?.let { "?$it" } ?: "")]?.toByteArray()
                // A length of -1 tells HttpServer there is no body, which is what the 404 case
                // needs.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
        // Only the http.* properties are set, so only plain http fetches reach this server; every
        // input in these tests uses http.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
    }

    @After
    fun stopServer() {
        // Cleared so that later tests in the same JVM connect directly again.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.stop(0)
    }

    @Test
    fun aPlatformSchemeIsTakenAsIs() {
        // Surrounding spaces are trimmed, and the scheme keeps its path and query unchanged.
        val result = parser.parse("  qqmusic://qq.com/ui/singer?p=1 ")
        assertEquals("qqmusic://qq.com/ui/singer?p=1" to MusicCardPlatform.QQ_MUSIC, result.schemeUrl to result.platform)
    }

    @Test
    fun aLinkCarryingItsIdGivesTheSchemeWithoutAPage() {
        // The link is cut out of the surrounding text and trailing punctuation, and the id comes
        // from its query. No page data is used, which is why the artwork stays empty.
        val netease = parser.parse("分享单曲 http://music.163.com/song?id=347230&userid=9 。")
        assertEquals("orpheus://song/347230/?autoplay=1", netease.schemeUrl)
        assertEquals("http://music.163.com/song?id=347230&userid=9", netease.sourceUrl)
        assertEquals("", netease.artworkUrlString)
        // The songmid is taken from the last path segment and wrapped in the playSonglist JSON.
        val qq = parser.parse("http://y.qq.com/n/ryqq/songDetail/0039MnYb0qxYhV")
        assertEquals(
            "qqmusic://qq.com/media/playSonglist?p={\"song\":[{\"type\":\"0\",\"songmid\":\"0039MnYb0qxYhV\"}]}" to MusicCardPlatform.QQ_MUSIC,
            qq.schemeUrl to qq.platform,
        )
    }

    @Test
    fun aFetchedPageGivesTitleArtistAndArtwork() {
        // This page is served. The title is cut before the ' - ' separator, the artist comes from
        // music:musician, and the http artwork URL is upgraded to https.
        val netease = parser.parse("http://music.163.com/song?id=1")
        assertEquals(
            listOf("orpheus://song/1/?autoplay=1", "晴天", "周杰伦", "https://p1.music.126.net/a.jpg?param=400y400"),
            listOf(netease.schemeUrl, netease.title, netease.artist, netease.artworkUrlString),
        )
        // This URL carries no id, so the songmid is taken from the playsong link in the page body.
        // The title is cut before the underscore, and the artist is taken after ' - ' in the
        // description. The escaped protocol-relative coverUrl becomes https.
        val qq = parser.parse("http://y.qq.com/n/ryqq/share")
        assertEquals(
            listOf("qqmusic://qq.com/media/playSonglist?p={\"song\":[{\"type\":\"0\",\"songmid\":\"003ABC\"}]}", "七里香", "周杰伦", "https://y.gtimg.cn/a.jpg"),
            listOf(qq.schemeUrl, qq.title, qq.artist, qq.artworkUrlString),
        )
    }

    @Test
    fun unusableInputSaysWhy() {
        // Covers one message per failure stage. Blank input comes first, then text with no link.
        // The last two differ only in the fetch: the 404 path gives the unsupported-platform
        // message, while a fetched page without song data gives the no-address message.
        assertEquals("请先粘贴音乐分享链接。", message("   "))
        assertEquals("没有识别到可解析的音乐链接。", message("随便 一段 文字"))
        assertEquals("当前只支持 QQ 音乐、网易云、酷狗、汽水、Apple Music 和酷狗概念版。", message("http://example.com/none"))
        assertEquals("链接识别到了，但还没解析出可写入的音乐卡地址。", message("http://example.com/page"))
    }

    /**
     * Fails unless parse threw exactly MusicCardParseException, then returns its message.
     */
    private fun message(input: String) = runCatching { parser.parse(input) }.exceptionOrNull()
        .also { assertEquals(MusicCardParseException::class.java, it?.javaClass) }?.message
}
