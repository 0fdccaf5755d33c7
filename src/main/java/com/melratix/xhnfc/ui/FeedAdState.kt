/*
 * Three states, Loading, Ready and Hidden, declared in that order.
 */
package com.melratix.xhnfc.ui

internal enum class FeedAdState {
    Loading,
    Ready,
    Hidden,
}
