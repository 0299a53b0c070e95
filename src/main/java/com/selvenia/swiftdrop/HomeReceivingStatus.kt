/*
 * Maps a receiving-session status to the Swedish label on the home screen, and decides when web
 * access may be offered.
 */
package com.selvenia.swiftdrop

fun androidHomeStatus(status: ReceivingSessionStatus, webStatus: String): String = when (status) {
    ReceivingSessionStatus.WAITING -> "Redo att ta emot"
    ReceivingSessionStatus.MATCHED,
    ReceivingSessionStatus.CONNECTING -> if (webStatus == "Webb: ansluter") "Upptagen av webböverföring" else "Ansluter till Android"
    ReceivingSessionStatus.CONNECTED -> if (webStatus == "Webb: ansluten") "Upptagen av webböverföring" else "Ansluten till Android"
    ReceivingSessionStatus.ERROR -> "Återansluter – kontrollera nätet"
    ReceivingSessionStatus.BUSY -> "Upptagen av en överföring"
    else -> "Förbereder mottagning"
}

/**
 * Web access is withheld for MATCHED, CONNECTING and CONNECTED.
 */
fun webAccessAvailable(status: ReceivingSessionStatus): Boolean = status !in setOf(
    ReceivingSessionStatus.MATCHED,
    ReceivingSessionStatus.CONNECTING,
    ReceivingSessionStatus.CONNECTED
)
