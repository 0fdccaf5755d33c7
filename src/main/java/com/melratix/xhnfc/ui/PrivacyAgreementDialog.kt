/*
 * Shows the privacy agreement as an alert dialog in one of two modes chosen by isCancelable. In
 * cancelable mode, back press, outside taps and the close button all call onDismiss. Otherwise
 * those paths are switched off, and the user can leave only through onAccept or onDecline.
 */
package com.melratix.xhnfc.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogProperties
import com.melratix.xhnfc.R

@Composable
fun PrivacyAgreementDialog(
    isCancelable: Boolean,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
    onDecline: () -> Unit
) {
    // onDismissRequest ignores requests in the non-cancelable mode. This matches the
    // DialogProperties below, so neither back nor an outside tap closes the dialog.
    AlertDialog(
        onDismissRequest = {
            if (isCancelable) onDismiss()
        },
        confirmButton = {
            // A cancelable dialog only offers closing; otherwise the user must accept or decline
            if (isCancelable) {
                TextButton(onClick = onDismiss, content = ComposableSingletons_PrivacyAgreementDialogKt.closeButtonText)
            } else {
                Button(onClick = onAccept, content = ComposableSingletons_PrivacyAgreementDialogKt.agreeButtonText)
            }
        },
        dismissButton = {
            if (!isCancelable) {
                TextButton(onClick = onDecline, content = ComposableSingletons_PrivacyAgreementDialogKt.disagreeButtonText)
            }
        },
        title = { Text(stringResource(R.string.privacy_title)) },
        text = ComposableSingletons_PrivacyAgreementDialogKt.privacyWebView,
        properties = DialogProperties(dismissOnBackPress = isCancelable, dismissOnClickOutside = isCancelable)
    )
}
