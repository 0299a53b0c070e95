/*
 * Adapts a per-item content-type function into one keyed by list index.
 */
package com.selvenia.swiftdrop

class CardTransferContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
