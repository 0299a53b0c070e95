package com.selvenia.swiftdrop

enum class SenderBackAction {
    CANCEL_TRANSFER,
    CANCEL_JOIN,
    CLEAR_FILES,
    KEEP_FILES,
}
