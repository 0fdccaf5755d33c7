/*
 * Turns pasted share text into a music card result: an app scheme link plus title, artist and
 * artwork. parse first pulls one link out of the text and returns at once if that link is already
 * a platform scheme. Otherwise it fetches the page, following redirects, and builds a candidate
 * list from the pasted link, the final URL and its decoded form. Six platform parsers then run in
 * a fixed order. Each one searches the candidates plus the page HTML with regexes for an id, and
 * reads title, artist and artwork from meta tags. Network errors only drop the HTML; parse fails
 * with MusicCardParseException when no parser matches.
 */
package com.melratix.xhnfc.music

import com.melratix.xhnfc.model.MusicCardParseResult
import com.melratix.xhnfc.model.MusicCardPlatform
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.regex.Pattern

private inline fun <T> HttpURLConnection.useConnection(block: (HttpURLConnection) -> T): T {
    return try {
        block(this)
    } finally {
        disconnect()
    }
}

class MusicCardParser {

    /**
     * Fetch failures of any kind are swallowed, so without network the parsers still run on the
     * pasted link alone.
     */
    fun parse(rawInput: String): MusicCardParseResult {
        val normalized = normalizedLink(rawInput)

        directSchemeResult(normalized)?.let { return it }

        // remotePage is null on any failure, such as a malformed URL, a timeout, or an error
        // status that makes inputStream throw. In that case html is null and the candidate list
        // has one entry.
        val remotePage = runCatching { loadRemotePage(normalized) }.getOrNull()
        // The pasted link stays first, so every parser that uses candidates.first() reports the
        // pasted link as sourceUrl, not the redirect target. listOfNotNull drops the redirect
        // entries when no page was loaded.
        val candidates = listOfNotNull(
            normalized,
            remotePage?.finalUrlString,
            remotePage?.finalUrlString?.let { safeDecode(it) }
        )
        val html = remotePage?.html

        // The first parser returning non-null wins, so this call order decides the platform when a
        // link or page fits more than one.
        parseNetease(candidates, html)?.let { return it }
        parseQQMusic(candidates, html)?.let { return it }
        parseQishui(candidates, html)?.let { return it }
        parseAppleMusic(candidates, html)?.let { return it }
        parseKugou(candidates, html)?.let { return it }
        parseKugouYouth(candidates, html)?.let { return it }

        // Reaching here with HTML means the link loaded but no parser found both a platform marker
        // and an id. Without HTML the link could not be fetched, so the message lists the
        // supported platforms instead.
        if (html != null) {
            throw MusicCardParseException("链接识别到了，但还没解析出可写入的音乐卡地址。")
        }

        throw MusicCardParseException("当前只支持 QQ 音乐、网易云、酷狗、汽水、Apple Music 和酷狗概念版。")
    }

    /**
     * A value that fromSchemeUrl recognizes is returned as-is with no network call. With html
     * null, metadata takes the title from the link text itself, so platform.title appears only if
     * that text cleans to empty; artist and artwork stay empty.
     */
    private fun directSchemeResult(rawValue: String): MusicCardParseResult? {
        val platform = MusicCardPlatform.fromSchemeUrl(rawValue) ?: return null
        val metadata = metadata(html = null, sourceUrl = rawValue, platform = platform)

        return MusicCardParseResult(
            sourceUrl = rawValue,
            schemeUrl = rawValue,
            title = metadata.title.ifEmpty { platform.title },
            artist = metadata.artist,
            artworkUrlString = metadata.artworkUrlString,
            platform = platform
        )
    }

    private fun normalizedLink(rawInput: String): String {
        val trimmed = rawInput.trim()
        if (trimmed.isEmpty()) {
            throw MusicCardParseException("请先粘贴音乐分享链接。")
        }

        val detected = LINK_PATTERN.find(trimmed)?.value
        if (!detected.isNullOrBlank()) {
            // LINK_PATTERN stops only at whitespace, so a link followed directly by a full-width
            // stop or comma would carry it along. trimEnd removes any run of these four characters
            // from the end.
            return detected.trimEnd('。', '，', ',', ';')
        }

        val uri = runCatching { URI(trimmed) }.getOrNull()
        if (!uri?.scheme.isNullOrBlank()) {
            return trimmed
        }

        throw MusicCardParseException("没有识别到可解析的音乐链接。")
    }

    /**
     * Connect and read timeouts are 12 seconds each. The body is read in full before the final URL
     * is taken.
     */
    private fun loadRemotePage(rawUrl: String): RemotePage {
        val connection = (URL(rawUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            // Redirects are followed so short share links resolve. connection.url, read after the
            // body, reflects the last hop and becomes the second candidate.
            instanceFollowRedirects = true
            // The request identifies as a mobile Chrome browser rather than with the Java default
            // agent.
            setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0 Mobile Safari/537.36"
            )
        }

        return try {
            // The body is decoded as UTF-8 whatever charset the server declares.
            val html = connection.inputStream.buffered().use { input ->
                String(input.readBytes(), StandardCharsets.UTF_8)
            }
            RemotePage(
                finalUrlString = connection.url.toString(),
                html = html
            )
        } finally {
            // Disconnects on both the success and the exception path; the exception still
            // propagates to parse's runCatching.
            connection.disconnect()
        }
    }

    /**
     * The domain gate checks only the link candidates and not the HTML, so a page that merely
     * mentions the domain does not select this parser.
     */
    private fun parseNetease(candidates: List<String>, html: String?): MusicCardParseResult? {
        if (candidates.none {
                it.contains("music.163.com", ignoreCase = true) ||
                    it.contains("y.music.163.com", ignoreCase = true)
            }
        ) {
            return null
        }

        val searchable = expandedCandidates(candidates, html)
        // Branch order is the priority when several ids are present: song, playlist, artist,
        // radio, program, then album. Each pattern runs twice, once in the test and once for the
        // value. searchable lists URLs before HTML, so an id in the link beats one in the page
        // body.
        val schemeUrl = when {
            firstMatch(searchable, "(?:song\\?id=|song/)(\\d+)")?.let {
                "orpheus://song/$it/?autoplay=1"
            } != null -> firstMatch(searchable, "(?:song\\?id=|song/)(\\d+)")?.let {
                "orpheus://song/$it/?autoplay=1"
            }

            firstMatch(searchable, "(?:playlist\\?id=|playlist/)(\\d+)")?.let {
                "orpheus://playlist/$it"
            } != null -> firstMatch(searchable, "(?:playlist\\?id=|playlist/)(\\d+)")?.let {
                "orpheus://playlist/$it"
            }

            firstMatch(searchable, "(?:artist\\?id=|artist/)(\\d+)")?.let {
                "orpheus://artist/$it"
            } != null -> firstMatch(searchable, "(?:artist\\?id=|artist/)(\\d+)")?.let {
                "orpheus://artist/$it"
            }

            firstMatch(searchable, "(?:djradio\\?id=|radio\\?id=|radio/)(\\d+)")?.let {
                "orpheus://radio/$it"
            } != null -> firstMatch(searchable, "(?:djradio\\?id=|radio\\?id=|radio/)(\\d+)")?.let {
                "orpheus://radio/$it"
            }

            firstMatch(searchable, "(?:program\\?id=|program/)(\\d+)")?.let {
                "orpheus://program/$it/?autoplay=1"
            } != null -> firstMatch(searchable, "(?:program\\?id=|program/)(\\d+)")?.let {
                "orpheus://program/$it/?autoplay=1"
            }

            firstMatch(searchable, "(?:album\\?id=|album/)(\\d+)")?.let {
                "orpheus://album/$it"
            } != null -> firstMatch(searchable, "(?:album\\?id=|album/)(\\d+)")?.let {
                "orpheus://album/$it"
            }

            else -> null
        } ?: return null

        return buildResult(
            sourceUrl = candidates.first(),
            schemeUrl = schemeUrl,
            platform = MusicCardPlatform.NETEASE_CLOUD,
            metadata = metadata(html, candidates.first(), MusicCardPlatform.NETEASE_CLOUD)
        )
    }

    /**
     * Unlike Netease, this gate also searches decoded forms and the page HTML, so a redirect or
     * page body containing y.qq.com or qqmusic is enough. Branches run song, singer, album, then
     * playlist, and ids in links are found before ids in HTML.
     */
    private fun parseQQMusic(candidates: List<String>, html: String?): MusicCardParseResult? {
        val searchable = expandedCandidates(candidates, html)
        if (searchable.none {
                it.contains("y.qq.com", ignoreCase = true) ||
                    it.contains("qqmusic", ignoreCase = true)
            }
        ) {
            return null
        }

        val schemeUrl = when {
            // songmid=abc123 becomes a playSonglist link whose p parameter is an inline JSON
            // object naming that songmid. The JSON is placed in the link without percent-encoding.
            firstMatch(searchable, "(?:songDetail/|songmid=)([A-Za-z0-9]+)")?.let {
                "qqmusic://qq.com/media/playSonglist?p={\"song\":[{\"type\":\"0\",\"songmid\":\"$it\"}]}"
            } != null -> firstMatch(searchable, "(?:songDetail/|songmid=)([A-Za-z0-9]+)")?.let {
                "qqmusic://qq.com/media/playSonglist?p={\"song\":[{\"type\":\"0\",\"songmid\":\"$it\"}]}"
            }

            firstMatch(searchable, "(?:singerDetail/|singerid=)(\\d+)")?.let {
                "qqmusic://qq.com/ui/singer?p={\"id\":\"$it\"}"
            } != null -> firstMatch(searchable, "(?:singerDetail/|singerid=)(\\d+)")?.let {
                "qqmusic://qq.com/ui/singer?p={\"id\":\"$it\"}"
            }

            firstMatch(searchable, "(?:albumDetail/|albumId=)(\\d+)")?.let {
                "qqmusic://qq.com/ui/album?p={\"id\":\"$it\"}"
            } != null -> firstMatch(searchable, "(?:albumDetail/|albumId=)(\\d+)")?.let {
                "qqmusic://qq.com/ui/album?p={\"id\":\"$it\"}"
            }

            // The lazy .*? between taoge.html and the id parameter lets an id= later in the same
            // query match; DOTALL also lets it cross newlines in HTML.
            firstMatch(searchable, "(?:playlist/|taoge\\.html.*?[?&]id=)(\\d+)")?.let {
                "qqmusic://qq.com/ui/gedan?p={\"id\":\"$it\"}"
            } != null -> firstMatch(searchable, "(?:playlist/|taoge\\.html.*?[?&]id=)(\\d+)")?.let {
                "qqmusic://qq.com/ui/gedan?p={\"id\":\"$it\"}"
            }

            else -> null
        } ?: return null

        return buildResult(
            sourceUrl = candidates.first(),
            schemeUrl = schemeUrl,
            platform = MusicCardPlatform.QQ_MUSIC,
            metadata = metadata(html, candidates.first(), MusicCardPlatform.QQ_MUSIC)
        )
    }

    private fun parseQishui(candidates: List<String>, html: String?): MusicCardParseResult? {
        val searchable = expandedCandidates(candidates, html)
        if (searchable.none {
                it.contains("qishui", ignoreCase = true) ||
                    it.contains("music.douyin.com", ignoreCase = true)
            }
        ) {
            return null
        }

        val schemeUrl = when {
            firstMatch(searchable, "(?:track_id=|share/track/)(\\d+)")?.let {
                "luna://luna.com/playing?track_id=$it"
            } != null -> firstMatch(searchable, "(?:track_id=|share/track/)(\\d+)")?.let {
                "luna://luna.com/playing?track_id=$it"
            }

            firstMatch(searchable, "(?:video_id=|share/ugc_video/)(\\d+)")?.let {
                "luna://luna.com/videoplay?video_type=ugc_video&video_id=$it"
            } != null -> firstMatch(searchable, "(?:video_id=|share/ugc_video/)(\\d+)")?.let {
                "luna://luna.com/videoplay?video_type=ugc_video&video_id=$it"
            }

            firstMatch(searchable, "(?:artist_id=|share/artist/)(\\d+)")?.let {
                "luna://luna.com/artist?artist_id=$it"
            } != null -> firstMatch(searchable, "(?:artist_id=|share/artist/)(\\d+)")?.let {
                "luna://luna.com/artist?artist_id=$it"
            }

            firstMatch(searchable, "(?:playlist_id=|share/playlist/)(\\d+)")?.let {
                "luna://luna.com/playlist?playlist_id=$it"
            } != null -> firstMatch(searchable, "(?:playlist_id=|share/playlist/)(\\d+)")?.let {
                "luna://luna.com/playlist?playlist_id=$it"
            }

            firstMatch(searchable, "(?:album_id=|share/album/)(\\d+)")?.let {
                "luna://luna.com/album?album_id=$it"
            } != null -> firstMatch(searchable, "(?:album_id=|share/album/)(\\d+)")?.let {
                "luna://luna.com/album?album_id=$it"
            }

            else -> null
        } ?: return null

        return buildResult(
            sourceUrl = candidates.first(),
            schemeUrl = schemeUrl,
            platform = MusicCardPlatform.QISHUI,
            metadata = metadata(html, candidates.first(), MusicCardPlatform.QISHUI)
        )
    }

    /**
     * Only candidates are checked, never the HTML. The first one holding the domain, whether the
     * pasted link or the redirect target, becomes both sourceUrl and the base of the scheme link;
     * HTML feeds metadata only.
     */
    private fun parseAppleMusic(candidates: List<String>, html: String?): MusicCardParseResult? {
        val sourceUrl = candidates.firstOrNull { it.contains("music.apple.com", ignoreCase = true) } ?: return null
        val base = sourceUrl.replaceFirst("https://", "music://")
        // An existing autoplay= of any value is kept. Otherwise autoplay=true is added with & when
        // a query exists and with ? otherwise, so a link ending ?i=5 gains &autoplay=true.
        val schemeUrl = if (base.contains("autoplay=", ignoreCase = true)) {
            base
        } else if (base.contains("?")) {
            "$base&autoplay=true"
        } else {
            "$base?autoplay=true"
        }

        return buildResult(
            sourceUrl = sourceUrl,
            schemeUrl = schemeUrl,
            platform = MusicCardPlatform.APPLE_MUSIC,
            metadata = metadata(html, sourceUrl, MusicCardPlatform.APPLE_MUSIC)
        )
    }

    /**
     * A string counts only if it contains kugou and not youth, so youth-variant links fall through
     * to parseKugouYouth, which runs next.
     */
    private fun parseKugou(candidates: List<String>, html: String?): MusicCardParseResult? {
        val searchable = expandedCandidates(candidates, html)
        if (searchable.none {
                it.contains("kugou", ignoreCase = true) && !it.contains("youth", ignoreCase = true)
            }
        ) {
            return null
        }

        // A 32-digit hex hash from JSON in the page is preferred over one in a hash= parameter or
        // /hash/ path segment. No hash means no card.
        val hash = firstMatch(searchable, "\"hash\"\\s*:\\s*\"([0-9A-Fa-f]{32})\"")
            ?: firstMatch(searchable, "(?:hash=|/hash/)([0-9A-Fa-f]{32})")
            ?: return null

        val rawFilename = firstMatch(searchable, "\"(?:songName|filename|audio_name)\"\\s*:\\s*\"([^\"]+)\"") ?: ""
        val artist = firstMatch(searchable, "\"(?:author_name|singername|artistName)\"\\s*:\\s*\"([^\"]+)\"") ?: ""
        // Artist A and song B give "A - B". If only one is present, that one is used alone; if
        // neither is present, the default label is used.
        val filename = listOf(artist, rawFilename)
            .filter { it.isNotBlank() }
            .joinToString(" - ")
            .ifBlank { "酷狗音乐" }
        // Missing fields fall back to mp3, 128 and 0. Bitrate and duration are captured as digits
        // only, so they go into the link unquoted as JSON numbers.
        val extension = (firstMatch(searchable, "\"extname\"\\s*:\\s*\"([^\"]+)\"") ?: "").ifBlank { "mp3" }
        val bitrate = (firstMatch(searchable, "\"bitrate\"\\s*:\\s*(\\d+)") ?: "").ifBlank { "128" }
        val duration = (firstMatch(searchable, "\"duration\"\\s*:\\s*(\\d+)") ?: "").ifBlank { "0" }
        // Locale.ROOT keeps locale-specific case rules from changing the hex letters.
        val normalizedHash = hash.uppercase(Locale.ROOT)
        // filename and extname sit inside quoted JSON strings, so they pass through jsonEscaped.
        // The JSON itself is not percent-encoded.
        val schemeUrl = "kugou://start.weixin?{\"cmd\":212,\"jsonStr\":{\"hash\":\"$normalizedHash\",\"filename\":\"${jsonEscaped(filename)}\",\"bitrate\":$bitrate,\"duration\":$duration,\"extname\":\"${jsonEscaped(extension)}\"}}"

        // Title and artist from the page metadata are kept; the JSON song name and artist fill
        // only fields that came out empty.
        return buildResult(
            sourceUrl = candidates.first(),
            schemeUrl = schemeUrl,
            platform = MusicCardPlatform.KUGOU,
            metadata = metadata(html, candidates.first(), MusicCardPlatform.KUGOU).replacingEmptyValues(
                title = rawFilename,
                artist = artist
            )
        )
    }

    /**
     * Uses the same hash search as parseKugou. The link, however, fixes bitrate 128, duration 0
     * and mp3, and its filename is the song name alone, falling back to a fixed label.
     */
    private fun parseKugouYouth(candidates: List<String>, html: String?): MusicCardParseResult? {
        val searchable = expandedCandidates(candidates, html)
        if (searchable.none {
                it.contains("kugouyouth", ignoreCase = true) || it.contains("youth.kugou.com", ignoreCase = true)
            }
        ) {
            return null
        }

        val hash = firstMatch(searchable, "\"hash\"\\s*:\\s*\"([0-9A-Fa-f]{32})\"")
            ?: firstMatch(searchable, "(?:hash=|/hash/)([0-9A-Fa-f]{32})")
            ?: return null

        val rawFilename = firstMatch(searchable, "\"(?:songName|filename|audio_name)\"\\s*:\\s*\"([^\"]+)\"") ?: ""
        val artist = firstMatch(searchable, "\"(?:author_name|artistName|singername)\"\\s*:\\s*\"([^\"]+)\"") ?: ""
        val normalizedHash = hash.uppercase(Locale.ROOT)
        val schemeUrl = "kugouyouth://start.weixin?{\"cmd\":212,\"jsonStr\":{\"hash\":\"$normalizedHash\",\"filename\":\"${jsonEscaped(rawFilename.ifBlank { "酷狗概念版" })}\",\"bitrate\":128,\"duration\":0,\"extname\":\"mp3\"}}"

        return buildResult(
            sourceUrl = candidates.first(),
            schemeUrl = schemeUrl,
            platform = MusicCardPlatform.KUGOU_YOUTH,
            metadata = metadata(html, candidates.first(), MusicCardPlatform.KUGOU_YOUTH).replacingEmptyValues(
                title = rawFilename,
                artist = artist
            )
        )
    }

    /**
     * Shared by the platform parsers: an empty title becomes the platform's own title, and
     * everything else passes through unchanged.
     */
    private fun buildResult(
        sourceUrl: String,
        schemeUrl: String,
        platform: MusicCardPlatform,
        metadata: Metadata
    ): MusicCardParseResult {
        return MusicCardParseResult(
            sourceUrl = sourceUrl,
            schemeUrl = schemeUrl,
            title = metadata.title.ifEmpty { platform.title },
            artist = metadata.artist,
            artworkUrlString = metadata.artworkUrlString,
            platform = platform
        )
    }

    /**
     * Without HTML, only a title is derived, from the source URL text. With HTML, each field takes
     * the first hit in its chain. Title: og:title, twitter:title, the title tag, then the URL.
     * Artist: music:musician, music:singer, description, og:description, then empty. Both are then
     * cleaned per platform.
     */
    private fun metadata(html: String?, sourceUrl: String, platform: MusicCardPlatform): Metadata {
        if (html.isNullOrBlank()) {
            return Metadata(
                title = cleanedTitle(sourceUrl, platform),
                artist = "",
                artworkUrlString = ""
            )
        }

        val title = metaContent(html, "og:title")
            ?: metaContent(html, "twitter:title")
            ?: titleTag(html)
            ?: cleanedTitle(sourceUrl, platform)
        val artist = metaContent(html, "music:musician")
            ?: metaContent(html, "music:singer")
            ?: metaContent(html, "description")
            ?: metaContent(html, "og:description")
            .orEmpty()
        val artworkUrlString = artworkUrl(html, sourceUrl)

        return Metadata(
            title = cleanedTitle(title, platform),
            artist = cleanedArtist(artist, platform),
            artworkUrlString = artworkUrlString
        )
    }

    /**
     * The four patterns cover property= and name= attributes on either side of content=, so a tag
     * listing content before property still matches. Pattern.quote makes the colon in keys like
     * og:title literal.
     */
    private fun metaContent(html: String, key: String): String? {
        val patterns = listOf(
            "<meta[^>]+property=[\"']${Pattern.quote(key)}[\"'][^>]+content=[\"']([^\"']+)[\"'][^>]*>",
            "<meta[^>]+content=[\"']([^\"']+)[\"'][^>]+property=[\"']${Pattern.quote(key)}[\"'][^>]*>",
            "<meta[^>]+name=[\"']${Pattern.quote(key)}[\"'][^>]+content=[\"']([^\"']+)[\"'][^>]*>",
            "<meta[^>]+content=[\"']([^\"']+)[\"'][^>]+name=[\"']${Pattern.quote(key)}[\"'][^>]*>"
        )

        // Patterns are tried in the listed order and the first match wins.
        return patterns.firstNotNullOfOrNull { firstMatch(html, it) }?.let(::decodeHtmlEntities)
    }

    private fun titleTag(html: String): String? {
        return firstMatch(html, "<title[^>]*>([^<]+)</title>")
    }

    /**
     * Candidates are ranked in this order: Open Graph image, its secure_url, Twitter image,
     * itemprop image, link rel=image_src, the first JSON key from the cover-name list, then the
     * first img tag. All are computed up front.
     */
    private fun artworkUrl(html: String, sourceUrl: String): String {
        val candidates = listOf(
            metaContent(html, "og:image"),
            metaContent(html, "og:image:secure_url"),
            metaContent(html, "twitter:image"),
            firstMatch(html, "<meta[^>]+itemprop=[\"']image[\"'][^>]+content=[\"']([^\"']+)[\"'][^>]*>"),
            firstMatch(html, "<link[^>]+rel=[\"']image_src[\"'][^>]+href=[\"']([^\"']+)[\"'][^>]*>"),
            firstMatch(
                html,
                "\"(?:coverImgUrl|picUrl|coverUrl|cover_url|cover|albumPic|album_pic|poster|pic|img|imgUrl|imageUrl|artworkUrl|artworkURL|artwork_url|thumbnailUrl|thumbnail_url)\"\\s*:\\s*\"([^\"]+)\""
            ),
            firstMatch(html, "<img[^>]+src=[\"']([^\"']+)[\"'][^>]*>")
        )

        // The first candidate that normalizes to an http or https URL wins; if none does, the
        // result is an empty string.
        return candidates
            .firstNotNullOfOrNull { normalizedArtworkUrl(it, sourceUrl) }
            .orEmpty()
    }

    private fun normalizedArtworkUrl(rawValue: String?, sourceUrl: String): String? {
        var value = rawValue?.trim().orEmpty()
        // Blank input returns null so artworkUrl moves on to the next candidate.
        if (value.isEmpty()) {
            return null
        }

        value = decodeHtmlEntities(value)
            .replace("\\/", "/")
            .replace("\\u003A", ":")
            .replace("\\u002F", "/")
            .replace("\\u0026", "&")
            .replace("{size}", "400")

        // A protocol-relative //host value gets https:, and plain http is upgraded to https. Paths
        // starting with / or ./ are resolved against sourceUrl. Other relative forms fail the URL
        // parse below and return null.
        if (value.startsWith("//")) {
            value = "https:$value"
        } else if (value.startsWith("http://")) {
            value = "https://" + value.removePrefix("http://")
        } else if (value.startsWith("/") || value.startsWith("./")) {
            value = runCatching { URL(URL(sourceUrl), value).toString() }.getOrNull() ?: return null
        }

        val url = runCatching { URL(value) }.getOrNull() ?: return null
        // A value that parses but uses any protocol other than http or https is rejected.
        if (url.protocol.lowercase(Locale.ROOT) !in listOf("http", "https")) {
            return null
        }

        return url.toString()
    }

    /**
     * The order is raw candidates, then their URL-decoded copies, then HTML last; this is what
     * lets link ids beat page ids in firstMatch. For [a, b] with html h, the result is [a, b,
     * decode(a), decode(b), h], with duplicates kept.
     */
    private fun expandedCandidates(candidates: List<String>, html: String?): List<String> {
        val values = candidates.toMutableList()
        values += candidates.map(::safeDecode)
        html?.let(values::add)
        return values
    }

    private fun firstMatch(values: List<String>, pattern: String): String? {
        // Returns group 1 from the first string, in list order, that matches.
        return values.firstNotNullOfOrNull { firstMatch(it, pattern) }
    }

    private fun firstMatch(value: String, pattern: String): String? {
        // The pattern is compiled on every call with DOTALL and CASE_INSENSITIVE, so SONG?ID=
        // matches as well and . spans newlines in HTML.
        val matcher = Pattern.compile(
            pattern,
            Pattern.DOTALL or Pattern.CASE_INSENSITIVE
        ).matcher(value)
        // A pattern without a capture group returns null instead of throwing on group(1).
        if (!matcher.find() || matcher.groupCount() < 1) {
            return null
        }

        // Captured text is entity-decoded before use, so &amp; in an id or URL becomes &.
        return decodeHtmlEntities(matcher.group(1).orEmpty())
    }

    /**
     * Newlines become spaces, and the first listed suffix the title ends with is cut once, so
     * "Song_QQ音乐" becomes "Song". The when has no else branch, so a new platform value won't
     * compile until it gets a branch here.
     */
    private fun cleanedTitle(rawValue: String, platform: MusicCardPlatform): String {
        var value = decodeHtmlEntities(rawValue).replace("\n", " ").trim()
        if (value.isEmpty()) {
            return ""
        }

        val suffixes = when (platform) {
            MusicCardPlatform.QQ_MUSIC -> listOf("_QQ音乐", "- QQ音乐", " - QQ音乐")
            MusicCardPlatform.NETEASE_CLOUD -> listOf(" - 网易云音乐", "_网易云音乐")
            MusicCardPlatform.KUGOU -> listOf(" - 酷狗音乐", "_酷狗音乐")
            MusicCardPlatform.QISHUI -> listOf(" - 汽水音乐", "_汽水音乐")
            MusicCardPlatform.APPLE_MUSIC -> listOf(" - Apple Music", " on Apple Music")
            MusicCardPlatform.KUGOU_YOUTH -> listOf(" - 酷狗概念版", "_酷狗概念版")
        }

        // For QQ Music the bare "- QQ音乐" entry is checked first but still covers " - QQ音乐",
        // because the leftover space is trimmed.
        suffixes.firstOrNull(value::endsWith)?.let { suffix ->
            value = value.dropLast(suffix.length).trim()
        }

        return value
    }

    /**
     * Apple Music text is cut before " on Apple Music". Other platforms keep the text after the
     * first " - ", so "Song - Singer" gives "Singer"; text without that separator is kept whole.
     */
    private fun cleanedArtist(rawValue: String, platform: MusicCardPlatform): String {
        val value = decodeHtmlEntities(rawValue).replace("\n", " ").trim()
        if (value.isEmpty()) {
            return ""
        }

        return when (platform) {
            MusicCardPlatform.APPLE_MUSIC -> value.substringBefore(" on Apple Music").trim()
            else -> if (value.contains(" - ")) value.substringAfter(" - ").trim() else value
        }
    }

    /**
     * Only these six entities are handled; others, such as &nbsp; or &#38;, are left as written.
     */
    private fun decodeHtmlEntities(value: String): String {
        return value
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
    }

    /**
     * Backslashes are doubled before quotes are escaped, so a"b becomes a\"b.
     */
    private fun jsonEscaped(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
    }

    /**
     * URLDecoder turns %XX sequences into UTF-8 text and + into a space. A malformed sequence,
     * such as a lone %, throws, and the input is then returned unchanged.
     */
    private fun safeDecode(value: String): String {
        return runCatching {
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())
        }.getOrDefault(value)
    }

    private data class RemotePage(
        val finalUrlString: String,
        val html: String
    )

    /**
     * A missing field is an empty string, never null; this is what the ifEmpty fallbacks test.
     */
    private data class Metadata(
        val title: String,
        val artist: String,
        val artworkUrlString: String
    ) {
        /**
         * Keeps fields that are already set and fills only the empty ones from the given values.
         */
        fun replacingEmptyValues(title: String, artist: String): Metadata {
            return copy(
                title = this.title.ifEmpty { title },
                artist = this.artist.ifEmpty { artist }
            )
        }
    }

    companion object {
        private val LINK_PATTERN = Regex("[A-Za-z][A-Za-z0-9+.-]*://[^\\s]+")
    }
}
