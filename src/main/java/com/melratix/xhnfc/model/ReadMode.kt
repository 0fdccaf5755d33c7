/*
 * Lists the read modes with a display title, a detail line and an optional message explaining why
 * a mode is not available.
 */
package com.melratix.xhnfc.model

enum class ReadMode(
    val title: String,
    val detail: String,
    val unsupportedMessage: String? = null,
) {
    AUTO("自动识别", "自动识别 NDEF / M1 卡"),
    NDEF("NDEF 卡", "读取标准 NDEF 文本、链接和媒体载荷"),
    MIFARE_CLASSIC("M1 卡", "读取 MIFARE Classic 扇区并生成 dump"),
    /**
     * This and the three modes below set unsupportedMessage, while the three modes above leave it
     * null.
     */
    TRANSIT("公交卡", "后续补厂商协议解析", "Android 首批迁移先只接入 NDEF 读卡。"),
    PASSPORT("护照", "后续补证件流程", "Android 首批迁移先只接入 NDEF 读卡。"),
    BANK("银行卡", "后续补支付受限能力说明", "Android 首批迁移先只接入 NDEF 读卡。"),
    ID_CARD("身份证", "后续补证件流程", "Android 首批迁移先只接入 NDEF 读卡。")
}
