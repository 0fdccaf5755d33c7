package com.melratix.xhnfc.model

import android.net.Uri
import com.melratix.xhnfc.data.LocalMediaStore
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Embedded media is checked first, then music links, then the scheme, so a music app's scheme
 * link becomes a music card rather than a custom scheme.
 */
internal fun NdefPayloadSummary.toUriDraft(fallbackLabel: String): WriteDraft {
    val kind = LocalMediaStore.embeddedKind(value)
    if (kind != null) return WriteDraft(fallbackLabel, kind, value)
    // If parsing fails, uri is null and the value becomes a custom scheme.
    val uri = runCatching { Uri.parse(value) }.getOrNull()
    val scheme = uri?.scheme?.lowercase(Locale.ROOT)
    val platform = MusicCardPlatform.fromSchemeUrl(value)
    if (platform != null) {
        // A label that is just the raw link is replaced by the platform name.
        val title = if (fallbackLabel == value) platform.title else fallbackLabel
        return WriteDraft(title, DraftPayloadKind.MUSIC_CARD, value, value, title)
    }
    // The scheme-specific part still carries the query, hence the cut at '?': "sms:123?x=y" gives
    // "123". sms: and mailto: URIs are opaque, so the query is read through a relative hierarchical URI.
    val query = Uri.parse("?" + uri?.encodedSchemeSpecificPart.orEmpty().substringAfter('?', ""))
    return when (scheme) {
        "tel" -> WriteDraft(fallbackLabel, DraftPayloadKind.PHONE, uri?.schemeSpecificPart.orEmpty())
        "sms" -> WriteDraft(
            fallbackLabel,
            DraftPayloadKind.SMS,
            primaryValue = uri?.schemeSpecificPart.orEmpty().substringBefore('?'),
            secondaryValue = query.getQueryParameter("body").orEmpty()
        )
        "mailto" -> WriteDraft(
            fallbackLabel,
            DraftPayloadKind.EMAIL,
            primaryValue = uri?.schemeSpecificPart.orEmpty().substringBefore('?'),
            secondaryValue = query.getQueryParameter("subject").orEmpty(),
            tertiaryValue = query.getQueryParameter("body").orEmpty()
        )
        "https", "http" -> WriteDraft(fallbackLabel, DraftPayloadKind.URL, value)
        else -> WriteDraft(fallbackLabel, DraftPayloadKind.CUSTOM_SCHEME, value)
    }
}

internal fun NdefPayloadSummary.toMimeDraft(fallbackLabel: String): WriteDraft =
    when {
        // Types compare lower-cased; anything unmatched is kept as text.
        type.lowercase(Locale.ROOT).startsWith("image/") ->
            WriteDraft(fallbackLabel, DraftPayloadKind.PICTURE, value, mimeType = type)
        type.lowercase(Locale.ROOT).startsWith("video/") ->
            WriteDraft(fallbackLabel, DraftPayloadKind.VIDEO, value, mimeType = type)
        type.lowercase(Locale.ROOT).startsWith("audio/") ->
            WriteDraft(fallbackLabel, DraftPayloadKind.AUDIO, value, mimeType = type)
        type.lowercase(Locale.ROOT) == "application/vnd.example.scheme" ->
            WriteDraft(fallbackLabel, DraftPayloadKind.CUSTOM_SCHEME, value, mimeType = type)
        else -> WriteDraft(fallbackLabel, DraftPayloadKind.TEXT, value)
    }

internal fun NdefPayloadSummary.toVCardDraft(fallbackLabel: String): WriteDraft {
    data class VCardLine(val key: String, val value: String)

    val lines = value.lines().mapNotNull { line ->
        val separator = line.indexOf(':')
        /**
         * Lines lacking a colon, or starting with one, are dropped.
         */
        if (separator <= 0) return@mapNotNull null
        /**
         * Parameters after ';' are cut and keys upper-cased: "tel;TYPE=CELL:1" is stored under
         * TEL.
         */
        val key = line.substring(0, separator).substringBefore(';').uppercase(Locale.ROOT)
        // The writer's escapes are undone: a backslash before ',', ';' or '\' is dropped and "\n" is a
        // line break.
        val rawValue = line.substring(separator + 1).trim()
            .replace(Regex("""\\(.)""")) { if (it.groupValues[1].equals("n", true)) "\n" else it.groupValues[1] }
        /**
         * Skipping empty values lets a later non-empty line for that key win.
         */
        if (rawValue.isEmpty()) null else VCardLine(key, rawValue)
    }
    // The first non-empty value of each property wins.
    val values = LinkedHashMap<String, String>()
    lines.forEach { values.putIfAbsent(it.key, it.value) }
    return WriteDraft(
        fallbackLabel,
        DraftPayloadKind.VCARD,
        values["TEL"].orEmpty(),
        values["EMAIL"].orEmpty(),
        values["URL"].orEmpty(),
        personName = values["FN"].orEmpty(),
        organization = values["ORG"].orEmpty(),
        notes = values["NOTE"].orEmpty()
    )
}
