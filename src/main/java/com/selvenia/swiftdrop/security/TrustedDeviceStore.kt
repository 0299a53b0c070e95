/*
 * Persists pairings in private SharedPreferences, with one entry per device under a key derived
 * from the SHA-256 of its discoveryId. trust writes, forget removes and find reads and decodes;
 * isKnown and trustState build on find. Writes use commit, so they are synchronous, and a failed
 * write throws IllegalStateException through check. Malformed entries decode to null, so they read
 * as unknown and trustState returns NEW.
 */
package com.selvenia.swiftdrop.security

import android.content.Context
import android.util.Base64
import java.security.MessageDigest

class TrustedDeviceStore(
    context: Context,
    namespace: String = PREFERENCES_NAME
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        namespace,
        Context.MODE_PRIVATE
    )

    /** Jämför mot den sparade fingerprinten för enheten. */
    fun trustState(discoveryId: String, fingerprint: String): TrustState {
        // A null result here also covers corrupt entries.
        val trusted = find(discoveryId) ?: return TrustState.NEW
        return compareTrustedIdentity(trusted.publicKeyFingerprint, fingerprint)
    }

    fun isKnown(discoveryId: String): Boolean = find(discoveryId) != null

    /** Kastar om parningen inte kan sparas. */
    fun trust(device: TrustedDevice) {
        check(preferences.edit().putString(key(device.discoveryId), encode(device)).commit()) {
            "Kunde inte spara parningen"
        }
    }

    fun forget(discoveryId: String) {
        check(preferences.edit().remove(key(discoveryId)).commit()) { "Kunde inte glömma enheten" }
    }

    fun find(discoveryId: String): TrustedDevice? =
        preferences.getString(key(discoveryId), null)?.let(::decode)

    private fun key(discoveryId: String): String {
        // A 32-byte digest becomes 64 hex characters, so every key is "peer_" plus 64 characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(discoveryId.toByteArray())
        return "peer_" + digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    /**
     * The id and name are encoded in URL-safe Base64, which never contains '|', so a '|' in a name
     * cannot break the split in decode.
     */
    private fun encode(device: TrustedDevice): String = listOf(
        device.publicKeyFingerprint,
        device.discoveryId.toBase64(),
        device.name.toBase64()
    ).joinToString("|")

    private fun decode(value: String): TrustedDevice? {
        val parts = value.split('|')
        // The fingerprint must be exactly 64 characters; any other layout yields null.
        if (parts.size != 3 || parts[0].length != 64) return null
        // Invalid Base64 throws IllegalArgumentException, which becomes null here.
        return runCatching {
            TrustedDevice(
                discoveryId = parts[1].fromBase64(),
                name = parts[2].fromBase64(),
                publicKeyFingerprint = parts[0]
            )
        }.getOrNull()
    }

    private fun String.toBase64(): String =
        Base64.encodeToString(toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)

    private fun String.fromBase64(): String =
        String(Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP))

    private companion object {
        const val PREFERENCES_NAME = "swiftdrop_trusted_devices_v2"
    }
}
