package com.melratix.xhnfc.ui

enum class WriteSection { CUSTOM, BATCH, FORMAT }
