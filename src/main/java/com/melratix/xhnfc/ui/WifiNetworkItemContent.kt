/*
 * Draws one WifiNetworkRow per lazy-list slot, looking the network up by index and marking it
 * selected when its ssid equals selectedSsid.
 */
package com.melratix.xhnfc.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class WifiNetworkItemContent(
	private val items: List<WifiNetworkOption>,
	private val selectedSsid: String,
	private val onSelect: (WifiNetworkOption) -> Unit
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		// The index must lie within items, or the lookup throws.
		val network = items[index]
		// Keyed on onSelect and network, so the row keeps the same lambda across recompositions
		// and gets a new one only when either key changes.
		val onNetworkSelect = remember(onSelect, network) { { onSelect(network) } }
		WifiNetworkRow(
			network = network,
			selected = network.ssid == selectedSsid,
			onSelect = onNetworkSelect
		)
	}
}
