// Test stand-in for an NFC tag (a device): lets the real tag technology classes talk to FakeTag.
package com.melratix.xhnfc.testing

import org.robolectric.annotation.Implements

/** Empty shadow replacing Robolectric's ShadowBasicTagTechnology, whose fake connect() leaves the tag unconnected. */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
class RealBasicTagTechnology
