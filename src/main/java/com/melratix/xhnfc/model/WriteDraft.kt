/*
 * WriteDraft holds the editable fields for one payload as an immutable record whose generic slots
 * mean different things depending on `kind`. Computed properties trim those slots on every read,
 * derive a summary line and a fallback title, and `isReady()` applies a per-kind completeness
 * rule. `normalized()` stores the trimmed values, and `applyImportedString()` spreads one pasted
 * string across the slots. Every change returns a new copy, so callers must keep the returned
 * value.
 */
package com.melratix.xhnfc.model

import android.net.Uri

/**
 * The shown code fixes some slot meanings. For EMAIL, primary, secondary and tertiary hold
 * address, subject and body. For SMS, primary and secondary hold number and body. For MUSIC_CARD,
 * primary through quaternary hold source, scheme, title and artist. For WIFI, tertiary and
 * quaternary hold the auth and crypt raw values.
 */
data class WriteDraft(
    val title: String = "",
    val kind: DraftPayloadKind = DraftPayloadKind.TEXT,
    val primaryValue: String = "",
    val secondaryValue: String = "",
    val tertiaryValue: String = "",
    val quaternaryValue: String = "",
    val personName: String = "",
    val organization: String = "",
    val notes: String = "",
    val isEnabled: Boolean = true,
    val mimeType: String = "",
    val artworkUrlString: String = ""
) {
    companion object {
        /**
         * Only WIFI, XIAOMI_HANDOFF and MUSIC_CARD get preset values. WIFI starts as WPA2
         * personal, so `isReady()` requires `secondaryValue` until the auth type is set to OPEN.
         * XIAOMI_HANDOFF starts with a device type already in `secondaryValue`, so only
         * `primaryValue` is left to fill.
         */
        fun forKind(kind: DraftPayloadKind): WriteDraft {
            return when (kind) {
                DraftPayloadKind.WIFI -> WriteDraft(
                    kind = kind,
                    tertiaryValue = WiFiAuthType.WPA2_PERSONAL.rawValue,
                    quaternaryValue = WiFiCryptType.AES.rawValue
                )

                DraftPayloadKind.XIAOMI_HANDOFF -> WriteDraft(
                    kind = kind,
                    secondaryValue = XiaomiDeviceType.TV.rawValue
                )

                DraftPayloadKind.MUSIC_CARD -> WriteDraft(
                    title = "NFC 音乐卡",
                    kind = kind
                )

                else -> WriteDraft(kind = kind)
            }
        }
    }

    /**
     * These getters trim on each access, and the stored fields keep any surrounding whitespace
     * until `normalized()` writes the trimmed forms back.
     */
    val trimmedPrimaryValue: String
        get() = primaryValue.trim()

    val trimmedSecondaryValue: String
        get() = secondaryValue.trim()

    val trimmedTertiaryValue: String
        get() = tertiaryValue.trim()

    val trimmedQuaternaryValue: String
        get() = quaternaryValue.trim()

    val trimmedPersonName: String
        get() = personName.trim()

    val trimmedOrganization: String
        get() = organization.trim()

    val trimmedNotes: String
        get() = notes.trim()

    val normalizedTitle: String
        get() {
            val compact = title.trim()
            // A blank title falls back to `generatedTitle`. That title is built from
            // `summaryLine`, which never reads `title`, so the two properties cannot recurse into
            // each other.
            return compact.ifEmpty { generatedTitle }
        }

    val musicCardSourceValue: String
        get() = trimmedPrimaryValue

    /**
     * An explicit `secondaryValue` wins. Otherwise `primaryValue` is used only when
     * `MusicCardPlatform` recognises it, and an unrecognised source yields "", which makes a music
     * card not ready.
     */
    val musicCardSchemeValue: String
        get() = when {
            trimmedSecondaryValue.isNotEmpty() -> trimmedSecondaryValue
            MusicCardPlatform.fromSchemeUrl(trimmedPrimaryValue) != null -> trimmedPrimaryValue
            else -> ""
        }

    val musicCardTitle: String
        get() = trimmedTertiaryValue

    val musicCardArtist: String
        get() = trimmedQuaternaryValue

    val musicCardPlatform: MusicCardPlatform?
        get() = MusicCardPlatform.fromSchemeUrl(musicCardSchemeValue)

    val resolvedMimeType: String
        get() = mimeType.trim().ifEmpty { kind.defaultMediaMimeType.orEmpty() }

    val summaryLine: String
        get() = when (kind) {
            DraftPayloadKind.TEXT,
            DraftPayloadKind.URL,
            DraftPayloadKind.PHONE,
            DraftPayloadKind.OPEN_APP,
            DraftPayloadKind.CUSTOM_SCHEME,
            DraftPayloadKind.BLUETOOTH,
            DraftPayloadKind.PICTURE,
            DraftPayloadKind.VIDEO,
            DraftPayloadKind.AUDIO,
            DraftPayloadKind.ALIPAY_COLLECTION -> trimmedPrimaryValue

            DraftPayloadKind.MUSIC_CARD -> listOf(
                musicCardTitle,
                musicCardArtist,
                musicCardSchemeValue
            ).filter { it.isNotEmpty() }.joinToString(" · ")

            DraftPayloadKind.EMAIL -> listOf(
                trimmedPrimaryValue,
                trimmedSecondaryValue
            ).filter { it.isNotEmpty() }.joinToString(" · ")

            DraftPayloadKind.WIFI -> listOf(
                trimmedPrimaryValue,
                trimmedTertiaryValue,
                trimmedQuaternaryValue
            ).filter { it.isNotEmpty() }.joinToString(" · ")

            DraftPayloadKind.SMS -> listOf(
                trimmedPrimaryValue,
                trimmedSecondaryValue
            ).filter { it.isNotEmpty() }.joinToString(" · ")

            DraftPayloadKind.VCARD -> listOf(
                trimmedPersonName,
                trimmedOrganization,
                trimmedPrimaryValue
            ).filter { it.isNotEmpty() }.joinToString(" · ")

            DraftPayloadKind.XIAOMI_HANDOFF -> listOf(
                trimmedPrimaryValue,
                trimmedSecondaryValue
            ).filter { it.isNotEmpty() }.joinToString(" · ")
        }

    fun isReady(): Boolean {
        return when (kind) {
            DraftPayloadKind.TEXT,
            DraftPayloadKind.URL,
            DraftPayloadKind.PHONE,
            DraftPayloadKind.OPEN_APP,
            DraftPayloadKind.CUSTOM_SCHEME,
            DraftPayloadKind.BLUETOOTH,
            DraftPayloadKind.PICTURE,
            DraftPayloadKind.VIDEO,
            DraftPayloadKind.AUDIO,
            DraftPayloadKind.ALIPAY_COLLECTION -> trimmedPrimaryValue.isNotEmpty()

            // Readiness depends only on a resolvable scheme, so a card with just a title and
            // artist is not ready.
            DraftPayloadKind.MUSIC_CARD -> musicCardSchemeValue.isNotEmpty()

            DraftPayloadKind.EMAIL,
            DraftPayloadKind.SMS -> trimmedPrimaryValue.isNotEmpty()

            DraftPayloadKind.WIFI -> {
                val authType = WiFiAuthType.fromRawValue(tertiaryValue)
                // A network name is always required. The password slot may stay empty only when
                // the auth type parses as OPEN.
                trimmedPrimaryValue.isNotEmpty() && (authType == WiFiAuthType.OPEN || trimmedSecondaryValue.isNotEmpty())
            }

            DraftPayloadKind.VCARD -> trimmedPersonName.isNotEmpty()

            DraftPayloadKind.XIAOMI_HANDOFF -> trimmedPrimaryValue.isNotEmpty() && trimmedSecondaryValue.isNotEmpty()
        }
    }

    fun normalized(): WriteDraft {
        // `kind` and `isEnabled` are carried over unchanged. The title is replaced by
        // `normalizedTitle`, so a blank title is stored as the generated one.
        return copy(
            title = normalizedTitle,
            primaryValue = trimmedPrimaryValue,
            secondaryValue = trimmedSecondaryValue,
            tertiaryValue = trimmedTertiaryValue,
            quaternaryValue = trimmedQuaternaryValue,
            personName = trimmedPersonName,
            organization = trimmedOrganization,
            notes = trimmedNotes,
            mimeType = mimeType.trim(),
            artworkUrlString = artworkUrlString.trim()
        )
    }

    fun applyImportedString(value: String): WriteDraft {
        val compact = value.trim()
        // Blank or whitespace-only input leaves the draft untouched rather than clearing the
        // field.
        if (compact.isEmpty()) return this
        return when (kind) {
            DraftPayloadKind.TEXT -> copy(primaryValue = compact)
            DraftPayloadKind.URL,
            DraftPayloadKind.OPEN_APP,
            DraftPayloadKind.CUSTOM_SCHEME,
            DraftPayloadKind.PICTURE,
            DraftPayloadKind.VIDEO,
            DraftPayloadKind.AUDIO,
            DraftPayloadKind.ALIPAY_COLLECTION -> copy(primaryValue = compact)

            // The prefix removal is case-sensitive, so "tel:123" becomes "123" but "TEL:123" is
            // kept whole.
            DraftPayloadKind.PHONE -> copy(primaryValue = compact.removePrefix("tel:"))
            // Dashes become colons and letters are upper-cased, so "aa-bb-cc" becomes "AA:BB:CC".
            DraftPayloadKind.BLUETOOTH -> copy(primaryValue = compact.replace("-", ":").uppercase())
            DraftPayloadKind.MUSIC_CARD -> copy(
                primaryValue = compact,
                secondaryValue = if (MusicCardPlatform.fromSchemeUrl(compact) != null) compact else secondaryValue
            )
            DraftPayloadKind.EMAIL -> {
                // The prefix check ignores case, so "MAILTO:" is parsed as well. Any other text is
                // stored as a plain address.
                if (compact.startsWith("mailto:", ignoreCase = true)) {
                    val uri = Uri.parse(compact)
                    // mailto: URIs are opaque, so the query is read through a relative hierarchical URI
                    val query = Uri.parse("?" + uri.encodedSchemeSpecificPart.substringAfter('?', ""))
                    copy(
                        primaryValue = uri.schemeSpecificPart.substringBefore('?'),
                        secondaryValue = query.getQueryParameter("subject").orEmpty().ifBlank { secondaryValue },
                        tertiaryValue = query.getQueryParameter("body").orEmpty().ifBlank { tertiaryValue }
                    )
                } else copy(primaryValue = compact)
            }
            DraftPayloadKind.WIFI -> copy(primaryValue = compact)
            DraftPayloadKind.SMS -> {
                // The prefix check ignores case; text without the "sms:" prefix is stored as the
                // number unchanged.
                if (compact.startsWith("sms:", ignoreCase = true)) {
                    val uri = Uri.parse(compact)
                    // sms: URIs are opaque, so the query is read through a relative hierarchical URI
                    val query = Uri.parse("?" + uri.encodedSchemeSpecificPart.substringAfter('?', ""))
                    copy(
                        primaryValue = uri.schemeSpecificPart.substringBefore('?'),
                        secondaryValue = query.getQueryParameter("body").orEmpty().ifBlank { secondaryValue }
                    )
                } else copy(primaryValue = compact)
            }
            DraftPayloadKind.VCARD -> copy(primaryValue = compact)
            // This uses the same dash-to-colon and upper-case rewrite as BLUETOOTH.
            DraftPayloadKind.XIAOMI_HANDOFF -> copy(primaryValue = compact.replace("-", ":").uppercase())
        }
    }

    private val generatedTitle: String
        get() {
            // The title comes from the first non-empty trimmed line of the summary, capped at 20
            // characters. An empty summary falls back to the kind's title.
            val line = summaryLine.lineSequence()
                .map { it.trim() }
                .firstOrNull { it.isNotEmpty() }
                .orEmpty()
            return if (line.isEmpty()) kind.title else line.take(20)
        }
}
