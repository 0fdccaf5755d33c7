/*
 * Adapts the view model's setAccessCardAuthorized into a Boolean callback object.
 */
package com.melratix.xhnfc.ui

internal class SetAccessCardAuthorized(
    private val viewModel: NfcViewModel
) : (Boolean) -> Unit {
    override fun invoke(authorized: Boolean) = viewModel.setAccessCardAuthorized(authorized)
}
