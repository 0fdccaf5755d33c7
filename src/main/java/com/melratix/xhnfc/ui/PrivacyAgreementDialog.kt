package com.melratix.xhnfc.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

@Composable
fun PrivacyAgreementDialog(
    isCancelable: Boolean,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
    onDecline: () -> Unit
) {
    // Back press, outside taps and this request all close the dialog only when cancelable, so a
    // first-time user must choose Agree or Decline.
    AlertDialog(
        onDismissRequest = {
            if (isCancelable) onDismiss()
        },
        confirmButton = {
            // A cancelable dialog only offers closing; otherwise the user must accept or decline
            if (isCancelable) {
                TextButton(onClick = onDismiss) { Text("Close") }
            } else {
                Button(onClick = onAccept) { Text("Agree") }
            }
        },
        dismissButton = {
            if (!isCancelable) {
                // A cancelable dialog shows no dismiss button, leaving Close as the only action.
                TextButton(onClick = onDecline) { Text("Decline") }
            }
        },
        text = { PrivacyPolicyWebView(modifier = Modifier.heightIn(max = 420.dp)) },
        properties = DialogProperties(dismissOnBackPress = isCancelable, dismissOnClickOutside = isCancelable)
    )
}
