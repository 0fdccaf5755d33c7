/*
 * Adapts the view model's clearAccessCardData into a no-argument callback object.
 */
package com.melratix.xhnfc.ui

internal class ClearAccessCardData(
    private val viewModel: NfcViewModel
) : () -> Unit {
    override fun invoke() = viewModel.clearAccessCardData()
}
