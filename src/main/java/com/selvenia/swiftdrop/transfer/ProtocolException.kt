/*
 * IOException raised when a peer's secure hello or identity breaks the protocol.
 */
package com.selvenia.swiftdrop.transfer

import java.io.IOException

class ProtocolException(message: String) : IOException(message)
