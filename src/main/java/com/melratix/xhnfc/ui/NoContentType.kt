/*
 * Content-type lambda that gives every item the same null type.
 */
package com.melratix.xhnfc.ui

internal object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
