/*
 * Wraps a per-item key function so it is looked up by list index.
 */
package com.selvenia.swiftdrop

class TransferKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
