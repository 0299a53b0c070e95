/*
 * Content-type function that gives null for every item passed in.
 */
package com.selvenia.swiftdrop

object CardTransferNullContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
