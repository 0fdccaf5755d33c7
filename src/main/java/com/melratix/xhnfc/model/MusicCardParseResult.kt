/*
 * Carries one parsed music card: its source and scheme URLs, track title and artist, artwork URL
 * and platform.
 */
package com.melratix.xhnfc.model

data class MusicCardParseResult(
    val sourceUrl: String,
    val schemeUrl: String,
    val title: String,
    val artist: String,
    val artworkUrlString: String,
    val platform: MusicCardPlatform,
)
