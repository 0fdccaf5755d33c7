/*
 * Holds fixed composable lambdas for the NFC app screen as stored values, so the same instances
 * can be handed to content slots instead of a new lambda being built at each call. Two take no
 * receiver, and two run in a LazyItemScope, so those two can only be given to lazy list item
 * builders. None of them keeps state; each reads icons, theme colours or string resources only
 * when it is composed.
 */
package com.melratix.xhnfc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BorderColor
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melratix.xhnfc.R

object ComposableSingletons_NfcAppKt {

    /**
     * The tint is fixed to white rather than taken from the theme, unlike the icon in privacyRow.
     */
    internal val historyIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Rounded.History,
                contentDescription = "读取记录",
                modifier = Modifier.size(25.dp),
                tint = Color.White
            )
        }
    }

    internal val sectionTitleItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("快捷查看", "")
    }

    /**
     * Icon and label both use the theme's onSurface colour, so they follow light or dark schemes.
     * A 12 dp spacer separates them, and 14 dp of padding surrounds the row.
     */
    internal val privacyRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Rounded.BorderColor,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = stringResource(R.string.more_privacy_label),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }

    /**
     * Fills the item's full width, so the feed ad spans the list row.
     */
    internal val feedAdItem: @Composable LazyItemScope.() -> Unit = {
        GroMoreFeedAd(Modifier.fillMaxWidth())
    }
}
