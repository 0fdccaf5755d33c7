package com.melratix.xhnfc.ui

/**
 * Wraps the view model call as a () -> Unit callback.
 */
private class BeginAccessCardRead(
    private val viewModel: NfcViewModel
) : () -> Unit {
    override fun invoke() = viewModel.beginAccessCardRead()
}
