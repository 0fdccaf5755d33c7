/*
 * Exposes the view model's batch-links text update as a plain callback.
 */
package com.melratix.xhnfc.ui

internal fun batchLinksTextUpdater(viewModel: NfcViewModel): (String) -> Unit =
    viewModel::updateBatchLinksText
