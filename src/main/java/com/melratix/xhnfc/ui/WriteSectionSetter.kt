/*
 * Exposes the view model's write-section setter as a plain callback.
 */
package com.melratix.xhnfc.ui

internal fun writeSectionSetter(viewModel: NfcViewModel): (WriteSection) -> Unit =
    viewModel::setWriteSection
