/*
 * Wraps a call to openAppPicker in a no-argument function object that captures the coroutine
 * scope, context and three Compose state holders, so it can be passed where a plain callback is
 * expected.
 */
package com.melratix.xhnfc.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OpenAppPickerAction(
	private val coroutineScope: CoroutineScope,
	private val showAppPicker: MutableState<Boolean>,
	private val isLoadingApps: MutableState<Boolean>,
	private val context: Context,
	private val installedApps: MutableState<List<InstalledAppOption>>
) : () -> Unit {
	override fun invoke() {
		openAppPicker(coroutineScope, showAppPicker, isLoadingApps, context, installedApps)
	}
}
