/*
 * Ordered screen steps of the sending flow, from choosing files to result.
 */
package com.selvenia.swiftdrop

enum class SenderUiStage {
    FILE,
    RECIPIENT,
    CONNECTING,
    TRANSFER,
    RESULT,
}
