/*
 * Enumerates two outcome values, FAILED and TIMEOUT, with no data.
 */
package com.selvenia.swiftdrop.transport

enum class P2pResult {
    FAILED,

    TIMEOUT,
}
