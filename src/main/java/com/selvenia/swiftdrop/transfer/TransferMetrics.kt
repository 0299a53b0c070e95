/*
 * Holds an optional byte rate and remaining-seconds value; both default to null.
 */
package com.selvenia.swiftdrop.transfer

data class TransferMetrics(val bytesPerSecond: Double? = null, val remainingSeconds: Long? = null)
