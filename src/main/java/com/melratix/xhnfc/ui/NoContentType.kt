package com.melratix.xhnfc.ui

/**
 * Every item gets content type null, so all items share one type.
 */
private object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
