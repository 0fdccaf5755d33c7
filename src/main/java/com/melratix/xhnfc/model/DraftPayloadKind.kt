/*
 * Lists the kinds of payload a draft can hold, each with a title and an action label. Some kinds
 * also have a default media MIME type, and a companion list gives the kinds offered for writing in
 * a fixed order.
 */
package com.melratix.xhnfc.model

enum class DraftPayloadKind(
    val title: String,
    val actionTitle: String,
) {
    TEXT("文本", "写入文本"),
    URL("网址", "写入网址"),
    PHONE("电话", "写入电话"),
    EMAIL("邮件", "写入邮件"),
    WIFI("Wi-Fi", "写入 Wi-Fi"),
    OPEN_APP("打开 App", "写入应用包名"),
    VCARD("联系人", "写入联系人"),
    SMS("短信", "写入短信"),
    BLUETOOTH("蓝牙", "写入蓝牙"),
    PICTURE("图片", "写入图片"),
    VIDEO("视频", "写入视频"),
    AUDIO("音频", "写入音频"),
    CUSTOM_SCHEME("自定义 Scheme", "写入 Scheme"),
    XIAOMI_HANDOFF("小米碰一碰", "写入小米碰一碰"),
    ALIPAY_COLLECTION("支付宝收款", "写入支付宝收款"),
    MUSIC_CARD("音乐卡", "制作音乐卡");

    /**
     * Only PICTURE, VIDEO, AUDIO, MUSIC_CARD and CUSTOM_SCHEME get a type. Because this `when`
     * must be exhaustive, a new constant will not compile until it is added to one branch.
     */
    val defaultMediaMimeType: String?
        get() = when (this) {
            PICTURE -> "image/*"
            VIDEO -> "video/*"
            AUDIO -> "audio/*"
            MUSIC_CARD -> "application/vnd.music-card"
            CUSTOM_SCHEME -> "application/vnd.example.scheme"
            TEXT,
            URL,
            PHONE,
            EMAIL,
            WIFI,
            OPEN_APP,
            VCARD,
            SMS,
            BLUETOOTH,
            XIAOMI_HANDOFF,
            ALIPAY_COLLECTION,
                -> null
        }

    companion object {
        /**
         * Holds fifteen of the sixteen constants, in an order that differs from the declaration
         * order. MUSIC_CARD is left out, so iterating this list never yields it.
         */
        val writeKinds: List<DraftPayloadKind> = listOf(
            TEXT,
            URL,
            PICTURE,
            VIDEO,
            AUDIO,
            ALIPAY_COLLECTION,
            WIFI,
            BLUETOOTH,
            VCARD,
            PHONE,
            EMAIL,
            SMS,
            OPEN_APP,
            CUSTOM_SCHEME,
            XIAOMI_HANDOFF,
        )
    }
}
