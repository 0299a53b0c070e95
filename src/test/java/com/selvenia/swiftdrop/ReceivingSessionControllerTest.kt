/*
 * Runs ReceivingSessionController through registration, polling, matching, error, renewal and
 * pause on a StandardTestDispatcher, so seconds of delays pass at once. The Gateway fake counts
 * its create, renew and state calls, serves queued states and can throw on every poll, which lets
 * each test choose what the controller sees. The controller's clock reads the scheduler's virtual
 * time, so its own timers and the test's advance calls agree. Matches that the controller hands on
 * are collected through onMatched.
 */
package com.selvenia.swiftdrop

import com.selvenia.swiftdrop.ReceivingSessionStatus.BUSY
import com.selvenia.swiftdrop.ReceivingSessionStatus.CONNECTED
import com.selvenia.swiftdrop.ReceivingSessionStatus.CONNECTING
import com.selvenia.swiftdrop.ReceivingSessionStatus.ERROR
import com.selvenia.swiftdrop.ReceivingSessionStatus.MATCHED
import com.selvenia.swiftdrop.ReceivingSessionStatus.WAITING
import com.selvenia.swiftdrop.transport.CreatedRendezvousSession
import com.selvenia.swiftdrop.transport.RendezvousClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The receiving code's states, over a gateway the test answers for, on virtual time. */
@RunWith(RobolectricTestRunner::class)
class ReceivingSessionControllerTest {
    private val dispatcher = StandardTestDispatcher()
    private val gateway = Gateway()
    private val matches = mutableListOf<CreatedRendezvousSession>()
    private val controller = ReceivingSessionController(gateway, CoroutineScope(SupervisorJob() + dispatcher), clock = { dispatcher.scheduler.currentTime })
        .apply { onMatched = { matches += it } }

    private class Gateway : ReceivingGateway {
        var code = "123456"
        val states = ArrayDeque<ReceiverState>()
        var failure: Exception? = null
        /**
         * The counters let tests check how often the controller created, renewed and polled.
         */
        var created = 0
        var renewed = 0
        var polled = 0
        /**
         * ++created gives each new session its own id, such as session-1-… then session-2-…, while
         * the code stays the same unless a test changes it; the third test expects renewal 5,000
         * ms into the lifetime passed as 10.
         */
        override suspend fun create() = CreatedRendezvousSession(code, "session-${++created}-0123456789", "owner_0123456789abcdef", "relay_0123456789abcdef", 10)
        override suspend fun renew(session: CreatedRendezvousSession) = session.also { renewed++ }
        override suspend fun state(session: CreatedRendezvousSession): ReceiverState {
            polled++
            failure?.let { throw it }
            // With no state queued, each poll sees an unmatched session.
            return states.removeFirstOrNull() ?: ReceiverState(matched = false, selectedMode = null, webReady = false, coordinated = false)
        }
        fun matchOnce(mode: String) = states.add(ReceiverState(matched = true, selectedMode = mode, webReady = false, coordinated = false))
        /**
         * Any call for a web link fails the test.
         */
        override fun web(access: String) = throw AssertionError("no web link while coordination is off")
    }

    @After fun close() = controller.close()

    /**
     * advanceTimeBy runs tasks due before the new time, and runCurrent then runs those due exactly
     * at it, such as a poll at 1,000 ms.
     */
    private fun advance(millis: Long = 0) = dispatcher.scheduler.run { advanceTimeBy(millis); runCurrent() }

    @Test fun showsItsCodeThenHandsAMatchToTheRelayAndKeepsTheCodeAfterwards() {
        controller.activate()
        advance()
        assertEquals(WAITING to "123456", controller.status to controller.session?.code)
        gateway.matchOnce("legacy-v1")
        // The poll one second later picks up the queued match.
        advance(1_000)
        val session = controller.session!!
        assertEquals(MATCHED to listOf(session), controller.status to matches)
        advance(5_000)
        // Five more seconds give no second onMatched for the same session.
        assertEquals(listOf(session), matches)
        // markConnecting refuses a session with another id and accepts the matched one.
        assertFalse(controller.markConnecting(session.copy(sessionId = "another-session-0123")))
        assertTrue(controller.markConnecting(session))
        controller.markConnected(session)
        controller.deactivate()
        // Deactivating while connected keeps the status CONNECTED.
        assertEquals(CONNECTED, controller.status)

        controller.activate()
        controller.relayEnded(session)
        advance()
        // After the relay ends, a new registration is made (created becomes 2) and the same code
        // shows as WAITING again.
        assertEquals(listOf(WAITING, "123456", 2), listOf(controller.status, controller.session?.code, gateway.created))
    }

    @Test fun aFailedPollARefusedRegistrationAndAnUnverifiedWebMatchAreRetried() {
        controller.activate()
        advance()
        // From now on every poll throws an HTTP 410.
        gateway.failure = RendezvousClient.HttpStatusException(410)
        advance(1_000)
        assertEquals(ERROR, controller.status)
        assertEquals("Android: anslutningen kunde inte kontrolleras. Försöker igen.", controller.errorMessage)
        gateway.failure = null
        advance(1_000)
        // With the failure cleared, one more second brings a new registration: created is 2 and
        // the message is gone.
        assertEquals(listOf(WAITING, 2, null), listOf(controller.status, gateway.created, controller.errorMessage))

        gateway.matchOnce("web-v1")
        advance(1_000)
        // A web-v1 match is not handed on while coordination is off; the registration is replaced
        // instead, making created 3.
        assertEquals(listOf(WAITING, 3, emptyList<Any>()), listOf(controller.status, gateway.created, matches))

        val session = controller.session!!
        gateway.code = "654321"
        controller.relayEnded(session)
        advance()
        // When the new registration returns a different code, the status goes to ERROR and the old
        // session is kept.
        assertEquals(listOf(ERROR, session), listOf(controller.status, controller.session))
    }

    @Test fun aLocalTransferHoldsItBusyAndTheRegistrationIsRenewedHalfwayThroughItsLifetime() {
        controller.activate()
        advance(4_000)
        // At 4,000 ms nothing has been renewed yet.
        assertEquals(0, gateway.renewed)
        advance(1_000)
        // At 5,000 ms the registration is renewed once without a new create.
        assertEquals(1 to 1, gateway.renewed to gateway.created)
        controller.pauseForLocalTransfer()
        val polled = gateway.polled
        controller.retry()
        advance(10_000)
        // While paused, neither retry nor ten seconds brings a poll, and the status stays BUSY.
        assertEquals(BUSY to polled, controller.status to gateway.polled)
        controller.resumeAfterLocalTransfer()
        advance()
        // Resuming polls exactly once at once and returns to WAITING.
        assertEquals(WAITING to polled + 1, controller.status to gateway.polled)
    }
}
