/*
 * Names the five top-level tabs that NfcViewModel tracks as selectedTab.
 */
package com.melratix.xhnfc.ui

enum class MainTab {
    READ,
    WRITE,
    MUSIC,
    ACCESS,
    MORE
}
