/*
 * Turns a per-file key function into an index lookup over the given list.
 */
package com.selvenia.swiftdrop

class ItemKeyAt(private val key: (SharedFile) -> Any, private val items: List<SharedFile>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
