/*
 * Summarises one NDEF record for display; each instance gets a fresh random UUID as its id unless
 * one is passed.
 */
package com.melratix.xhnfc.model

import java.util.UUID

data class NdefPayloadSummary(
    val id: String = UUID.randomUUID().toString(),
    val type: String,
    val value: String,
    val identifier: String = "无",
)
