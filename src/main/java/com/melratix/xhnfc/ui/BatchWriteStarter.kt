/*
 * Wraps the view model's batch-write start as a no-argument callback.
 */
package com.melratix.xhnfc.ui

internal fun batchWriteStarter(viewModel: NfcViewModel): () -> Unit = viewModel::beginBatchWrite
