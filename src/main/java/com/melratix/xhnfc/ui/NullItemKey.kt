/*
 * Shared function object that returns null for every item.
 */
package com.melratix.xhnfc.ui

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
