/*
 * Names a device in the secure hello by discovery id and device name.
 */
package com.selvenia.swiftdrop.transfer

internal data class SecureHello(val discoveryId: String, val deviceName: String)
