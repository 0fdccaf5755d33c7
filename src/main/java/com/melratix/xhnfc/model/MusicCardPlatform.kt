/*
 * Names the music platforms a card can target, each with a title and, for two of them, an Android
 * package name, and maps a scheme URL to a platform by its prefix.
 */
package com.melratix.xhnfc.model

enum class MusicCardPlatform(
    val title: String,
    val packageName: String?,
) {
    QQ_MUSIC("QQ 音乐", "com.tencent.qqmusic"),
    NETEASE_CLOUD("网易云", "com.netease.cloudmusic"),
    KUGOU("酷狗", null),
    QISHUI("汽水", null),
    APPLE_MUSIC("Apple Music", null),
    KUGOU_YOUTH("酷狗概念版", null),
    ;

    companion object {
        fun fromSchemeUrl(rawValue: String): MusicCardPlatform? {
            val normalized = rawValue.trim().lowercase()
            return when {
                normalized.startsWith("qqmusic://") -> QQ_MUSIC
                normalized.startsWith("orpheus://") -> NETEASE_CLOUD
                normalized.startsWith("kugou://") -> KUGOU
                normalized.startsWith("luna://") -> QISHUI
                normalized.startsWith("music://") -> APPLE_MUSIC
                normalized.startsWith("kugouyouth://") -> KUGOU_YOUTH
                else -> null
            }
        }
    }
}
