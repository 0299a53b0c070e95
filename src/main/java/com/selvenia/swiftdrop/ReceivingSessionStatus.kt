/*
 * Receiving session states; MATCHED, CONNECTING and CONNECTED are guarded from teardown.
 */
package com.selvenia.swiftdrop

enum class ReceivingSessionStatus {
    IDLE,
    CREATING,
    WAITING,
    ERROR,
    MATCHED,
    CONNECTING,
    CONNECTED,
    BUSY,
}
