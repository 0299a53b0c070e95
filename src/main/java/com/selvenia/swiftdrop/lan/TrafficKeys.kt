/*
 * Derives the AES key for a record sequence number, changing it every 4096 records and caching the
 * current epoch's key. Because the derivation mixes in the traffic secret, the binding and the
 * prefix, both ends compute matching keys.
 */
package com.selvenia.swiftdrop.lan

import javax.crypto.spec.SecretKeySpec

internal class TrafficKeys(private val trafficSecret: ByteArray, private val binding: ByteArray, private val prefix: ByteArray) {
    private var epoch = -1L
    private lateinit var key: SecretKeySpec
    // A new AES key is derived for every block of 4096 records
    fun forRecord(sequence: Long) = (sequence / 4096L).also {
        if (it != epoch) {
            val epochBytes = ByteArray(8).also { bytes -> bytes.putLong(0, it) }
            key = SecretKeySpec(FastLanChannel.hkdf(trafficSecret, binding, "PeerHopper LAN traffic epoch".toByteArray() + prefix + epochBytes, 16), "AES")
            epoch = it
        }
    }.let { key }
}
