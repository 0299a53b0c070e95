/*
 * Table tests for receiverMayStart and leaseMayStart, which decide from the set of lease names
 * already held whether receiving, or a new lease, may start. Each row's case is the assertion
 * message, so a failure names its row.
 */
package com.selvenia.swiftdrop

import org.junit.Assert.assertEquals
import org.junit.Test

class ReceivingOwnershipTest {
    @Test fun receiverMayStartOnlyWhenNothingElseHoldsTheDevice() {
        // Rows read as (held leases, isLan, foreground): with nothing held a receiver starts only
        // on LAN in the foreground; a held relay blocks it on LAN but not off LAN in the
        // background; send, web and receive:1 each block it.
        mapOf(
            Triple(emptySet<String>(), true, true) to true,
            Triple(emptySet<String>(), true, false) to false,
            Triple(setOf("relay"), true, true) to false,
            Triple(setOf("relay"), false, false) to true,
            Triple(setOf("send"), false, true) to false,
            Triple(setOf("web"), false, true) to false,
            Triple(setOf("receive:1"), false, true) to false,
        ).forEach { (case, allowed) ->
            val (leases, isLan, foreground) = case
            assertEquals(case.toString(), allowed, receiverMayStart(leases, isLan, foreground))
        }
    }

    @Test fun leaseMayStartKeepsSendingWebAndReceivingApart() {
        // A send may join another send and receive:1 may join a relay, but a second receive, send
        // or web blocks receive:1; the unknown name other is refused even when nothing is held.
        mapOf(
            (setOf("send") to "send") to true,
            (emptySet<String>() to "web") to true,
            (setOf("receive:1") to "send") to false,
            (setOf("web") to "relay") to false,
            (setOf("relay") to "receive:1") to true,
            (setOf("receive:1") to "receive:2") to false,
            (setOf("send") to "receive:1") to false,
            (setOf("web") to "receive:1") to false,
            (emptySet<String>() to "other") to false,
        ).forEach { (case, allowed) ->
            assertEquals(case.toString(), allowed, leaseMayStart(case.first, case.second))
        }
    }
}
