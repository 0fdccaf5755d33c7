/*
 * Declares the app's Application subclass, which adds nothing to the base class.
 */
package com.melratix.xhnfc

import android.app.Application

class XinhongNfcApplication : Application()
