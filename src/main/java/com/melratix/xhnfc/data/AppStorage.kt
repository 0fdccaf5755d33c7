/*
 * Keeps scan history, the batch links text, privacy agreement acceptance and a list of MIFARE
 * Classic keys in one private SharedPreferences file. Scan records and keys are stored as JSON
 * array strings, written through the private toJson extensions and read back through
 * parseScanHistory and the payload helpers. Loads turn unparsable stored text into an empty list.
 * Saves use apply, so the write to disk happens asynchronously. rememberMifareClassicKeys reads
 * the stored keys before writing, so new keys are merged with saved ones instead of replacing
 * them.
 */
package com.melratix.xhnfc.data

import android.content.Context
import android.content.SharedPreferences
import com.melratix.xhnfc.model.NdefPayloadSummary
import com.melratix.xhnfc.model.ReadMode
import com.melratix.xhnfc.model.ScanRecord
import org.json.JSONArray
import org.json.JSONObject

class AppStorage(
    context: Context,
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("xhnfc_storage", Context.MODE_PRIVATE)

    fun loadScanHistory(): List<ScanRecord> {
        val raw = preferences.getString(KEY_SCAN_HISTORY, null) ?: return emptyList()
        // If the stored text is not a valid JSON array, runCatching turns the exception into an
        // empty history, so the app does not crash.
        return runCatching {
            parseScanHistory(JSONArray(raw))
        }.getOrElse { emptyList() }
    }

    fun saveScanHistory(records: List<ScanRecord>) {
        val array = JSONArray()
        records.forEach { record ->
            array.put(record.toJson())
        }
        // Each save overwrites the whole stored history with the given list.
        preferences.edit()
            .putString(KEY_SCAN_HISTORY, array.toString())
            .apply()
    }

    fun clearScanHistory() {
        preferences.edit()
            .remove(KEY_SCAN_HISTORY)
            .apply()
    }

    fun loadBatchLinksText(): String =
        preferences.getString(KEY_BATCH_LINKS_TEXT, "") ?: ""

    fun saveBatchLinksText(value: String) {
        preferences.edit()
            .putString(KEY_BATCH_LINKS_TEXT, value)
            .apply()
    }

    /**
     * A missing value reads as 0, which counts as not accepted. Raising
     * CURRENT_PRIVACY_AGREEMENT_VERSION makes every earlier acceptance count as not accepted
     * again.
     */
    fun isPrivacyAgreementAccepted(): Boolean =
        preferences.getInt(KEY_PRIVACY_AGREEMENT_VERSION, 0) >= CURRENT_PRIVACY_AGREEMENT_VERSION

    fun savePrivacyAgreementAccepted() {
        preferences.edit()
            .putInt(KEY_PRIVACY_AGREEMENT_VERSION, CURRENT_PRIVACY_AGREEMENT_VERSION)
            .apply()
    }

    fun loadMifareClassicKeys(): List<String> {
        val raw = preferences.getString(KEY_MIFARE_CLASSIC_KEYS, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Stored entries that fail normalization are silently dropped.
                    array.optString(index).normalizeMifareKeyOrNull()?.let(::add)
                }
            }
        }.getOrElse { emptyList() }
    }

    fun rememberMifareClassicKeys(values: List<String>) {
        val normalizedNew = values.mapNotNull { it.normalizeMifareKeyOrNull() }
        // Returning early leaves the stored list untouched when none of the given values is a
        // valid key.
        if (normalizedNew.isEmpty()) return
        // New keys go first, so distinct keeps their position and take drops the oldest stored
        // keys. For example, 3 new keys plus 24 stored keys with 1 overlap give 26 distinct keys,
        // and the last 2 stored keys are cut.
        val merged = (normalizedNew + loadMifareClassicKeys())
            .distinct()
            .take(MAX_MIFARE_CLASSIC_KEYS)
        preferences.edit()
            .putString(KEY_MIFARE_CLASSIC_KEYS, JSONArray(merged).toString())
            .apply()
    }

    private fun parseScanHistory(array: JSONArray): List<ScanRecord> = buildList {
        for (index in 0 until array.length()) {
            // Entries that are not objects are skipped. Missing fields fall back to the optString
            // and optLong defaults, which are empty text and 0.
            val item = array.optJSONObject(index) ?: continue
            val payloads = item.optJSONArray("payloads") ?: JSONArray()
            add(
                ScanRecord(
                    id = item.optString("id"),
                    createdAtMillis = item.optLong("createdAtMillis"),
                    mode = item.optString("mode").toReadMode(),
                    headline = item.optString("headline"),
                    detail = item.optString("detail"),
                    payloads = buildList {
                        for (payloadIndex in 0 until payloads.length()) {
                            payloads.optJSONObject(payloadIndex)?.let { add(it.toPayloadSummary()) }
                        }
                    },
                    rawMifarePayloads = item.optJSONArray("rawMifarePayloads")?.toPayloadSummaries().orEmpty(),
                ),
            )
        }
    }

    /**
     * Only the mode's name is stored, and toReadMode maps it back to the enum when loading.
     */
    private fun ScanRecord.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("createdAtMillis", createdAtMillis)
        put("mode", mode.name)
        put("headline", headline)
        put("detail", detail)
        put("payloads", payloads.toJson())
        // The field is left out when there are no raw payloads. On load, orEmpty turns the missing
        // array back into an empty list.
        if (rawMifarePayloads.isNotEmpty()) {
            put("rawMifarePayloads", rawMifarePayloads.toJson())
        }
    }

    private fun JSONArray.toPayloadSummaries(): List<NdefPayloadSummary> = buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.let { add(it.toPayloadSummary()) }
        }
    }

    /**
     * When the identifier key is missing, it falls back to the fixed text given here. The other
     * three fields fall back to empty text.
     */
    private fun JSONObject.toPayloadSummary(): NdefPayloadSummary = NdefPayloadSummary(
        id = optString("id"),
        type = optString("type"),
        value = optString("value"),
        identifier = optString("identifier", "无"),
    )

    private fun List<NdefPayloadSummary>.toJson(): JSONArray = JSONArray().also { array ->
        forEach { payload ->
            array.put(
                JSONObject().apply {
                    put("id", payload.id)
                    put("type", payload.type)
                    put("value", payload.value)
                    put("identifier", payload.identifier)
                },
            )
        }
    }

    /**
     * An unknown or empty stored name falls back to ReadMode.NDEF, so a renamed enum entry does
     * not break loading.
     */
    private fun String.toReadMode(): ReadMode = ReadMode.entries.firstOrNull { it.name == this }
        ?: ReadMode.NDEF

    // Strips whitespace and accepts only 12 hex digits (6-byte key).
    private fun String.normalizeMifareKeyOrNull(): String? {
        // For example, "a0 a1 a2 a3 a4 a5" becomes "A0A1A2A3A4A5". Uppercasing first lets the
        // check below test only '0'..'9' and 'A'..'F'.
        val normalized = filterNot { it.isWhitespace() }.uppercase()
        return normalized.takeIf { it.length == 12 && it.all { char -> char in '0'..'9' || char in 'A'..'F' } }
    }

    private companion object {
        const val KEY_SCAN_HISTORY = "xhnfc.scan.history"
        const val KEY_BATCH_LINKS_TEXT = "xhnfc.batch.links"
        const val KEY_PRIVACY_AGREEMENT_VERSION = "xhnfc.privacy.agreement.version"
        const val CURRENT_PRIVACY_AGREEMENT_VERSION = 1
        const val KEY_MIFARE_CLASSIC_KEYS = "xhnfc.mifare.classic.keys"
        /**
         * This is the upper bound on stored keys that rememberMifareClassicKeys applies after
         * merging.
         */
        const val MAX_MIFARE_CLASSIC_KEYS = 24
    }
}
