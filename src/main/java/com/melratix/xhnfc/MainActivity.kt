/*
 * Hosts the Compose UI and routes NFC input to a view model and to an embedded-media preview.
 * While the activity is resumed, reader mode passes each discovered tag to the view model. Each
 * launching or new intent is checked first for a data URL and then for NDEF record URIs that
 * LocalMediaStore accepts. The resolved file is held in Compose state that the UI shows and
 * clears. NFC availability is pushed to the view model on every resume, before reader mode starts.
 */
package com.melratix.xhnfc

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melratix.xhnfc.data.LocalMediaStore
import com.melratix.xhnfc.data.StoredMediaFile
import com.melratix.xhnfc.ui.NfcApp
import com.melratix.xhnfc.ui.NfcViewModel
import com.melratix.xhnfc.ui.theme.锌鸿NFCTheme

class MainActivity : ComponentActivity() {

    private val viewModel: NfcViewModel by viewModels {
        NfcViewModel.factory(application)
    }

    private val nfcAdapter by lazy {
        NfcAdapter.getDefaultAdapter(this)
    }

    private val mediaStore by lazy {
        LocalMediaStore(this)
    }

    /**
     * Compose-observable state, so assigning it here or from the dismiss callback recomposes the
     * content; null means no preview is shown.
     */
    private var previewedMedia by mutableStateOf<StoredMediaFile?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            锌鸿NFCTheme {
                NfcApp(
                    viewModel = viewModel,
                    previewedMedia = previewedMedia,
                    onDismissMediaPreview = { previewedMedia = null },
                    onOpenMediaUrl = ::previewEmbeddedMediaUrl,
                    onRequestExit = { finish() }
                )
            }
        }
        // Handles the launching intent after content is set; later intents arrive through
        // onNewIntent.
        handleIncomingIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() returning the newest intent rather than the launching one.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume, so the view model sees an NFC toggle changed while the
        // activity was paused.
        syncNfcState()
        // Enabled only while resumed and disabled again in onPause; a null adapter skips both
        // calls.
        nfcAdapter?.enableReaderMode(
            this,
            { tag -> viewModel.onTagDiscovered(tag) },
            NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V,
            Bundle().apply {
                putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, NFC_PRESENCE_CHECK_DELAY_MILLIS)
            }
        )
    }

    override fun onPause() {
        nfcAdapter?.disableReaderMode(this)
        super.onPause()
    }

    private fun syncNfcState() {
        // hasNfc needs both the system feature and a non-null adapter; enabled is false whenever
        // the adapter is null.
        val hasNfc = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC) && nfcAdapter != null
        val enabled = nfcAdapter?.isEnabled == true
        viewModel.setNfcState(hasNfc = hasNfc, enabled = enabled)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        // A qualifying data URL takes priority, and NDEF extras are then not examined.
        val embeddedUrl = intent?.dataString?.takeIf(LocalMediaStore::isEmbeddedUrlString)
        if (embeddedUrl != null) {
            previewEmbeddedMediaUrl(embeddedUrl)
            return
        }
        val ndefUrl = intent?.embeddedMediaUrlFromNdef()
        if (ndefUrl != null) {
            previewEmbeddedMediaUrl(ndefUrl)
        }
    }

    fun previewEmbeddedMediaUrl(value: String) {
        // Rechecked because the UI callback can pass any string; if resolution returns null, the
        // current preview stays unchanged.
        if (!LocalMediaStore.isEmbeddedUrlString(value)) return
        mediaStore.resolveEmbeddedUrlString(value)?.let { file ->
            previewedMedia = file
        }
    }

    private companion object {
        const val NFC_PRESENCE_CHECK_DELAY_MILLIS = 500
    }
}

private fun Intent.embeddedMediaUrlFromNdef(): String? {
    val rawMessages = getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES) ?: return null
    // Yields the first qualifying URI across all messages and records in order, skipping records
    // without a URI; returns null if the extra is absent or nothing matches.
    return rawMessages.asSequence()
        .filterIsInstance<NdefMessage>()
        .flatMap { message -> message.records.asSequence() }
        .mapNotNull { record -> record.toUri()?.toString() }
        .firstOrNull(LocalMediaStore::isEmbeddedUrlString)
}
