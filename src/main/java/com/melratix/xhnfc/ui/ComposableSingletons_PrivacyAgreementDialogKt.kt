/*
 * Keeps the privacy agreement dialog's button labels and policy view as stored composable lambdas.
 * The three label lambdas take RowScope receivers, so they fit button content slots, and each
 * reads its text from string resources at composition.
 */
package com.melratix.xhnfc.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melratix.xhnfc.R

object ComposableSingletons_PrivacyAgreementDialogKt {

    internal val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.privacy_button_close))
    }

    internal val agreeButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.privacy_button_agree))
    }

    internal val disagreeButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.privacy_button_disagree))
    }

    /**
     * Height is kept between 360 and 480 dp while the width fills the parent.
     */
    internal val privacyWebView: @Composable () -> Unit = {
        PrivacyPolicyWebView(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 360.dp, max = 480.dp)
        )
    }
}
