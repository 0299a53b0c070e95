/*
 * Signs session data with the device identity by delegating to signSession.
 */
package com.selvenia.swiftdrop.transfer

import com.selvenia.swiftdrop.security.DeviceIdentity

internal fun DeviceIdentity.signSessionRef(sessionData: ByteArray): ByteArray {
    return signSession(sessionData)
}
