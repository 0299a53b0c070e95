/*
 * Turns a per-file content-type function into an index lookup over the given list.
 */
package com.selvenia.swiftdrop

class ItemContentTypeAt(
    private val contentType: (SharedFile) -> Any?,
    private val items: List<SharedFile>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
