/*
 * Lists the two internet routes a transfer can take: P2P or WSS.
 */
package com.selvenia.swiftdrop.transport

enum class InternetRoute {
    P2P,
    WSS,
}
