package com.draritro.birdy.service.auth

import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.backend.BackendSessionGate
import com.draritro.birdy.service.backend.BackendSessionStore
import com.draritro.birdy.service.backend.signIn
import com.draritro.birdy.service.backend.smsCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Phone sign-in against the backend stand-in (stubs/), which prints each SMS code to its log. */
@RunWith(RobolectricTestRunner::class)
class PhoneAuthTest {

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()

    @Test
    fun printedCodeSignsInAndTheSessionPersists() {
        assertFalse(BackendSessionGate.canEnterApp(app.backendSessionStore.isLoggedIn, app.backendSessionStore.sessionToken, false))
        val session = signIn(app, "138 4545 0001")

        assertEquals("+8613845450001", session.phone)
        // A new store reads what the login wrote, as the next start of the app does.
        val reopened = BackendSessionStore(app)
        assertEquals(session.sessionToken, reopened.sessionToken)
        assertEquals(session.userId, reopened.userId)
        assertTrue(session.userId.isNotBlank())
        assertTrue(BackendSessionGate.canEnterApp(reopened.isLoggedIn, reopened.sessionToken, false))
    }

    @Test
    fun wrongCodeIsRefusedWithTheBackendsErrorCode() = runBlocking {
        val gateway = BackendPhoneAuthGateway()
        val challenge = gateway.requestCode("13845450002")
        val wrong = ((smsCode(challenge.normalizedPhone).toInt() + 1) % 10_000).toString().padStart(4, '0')
        try {
            gateway.verifyCode(challenge.challengeId, wrong)
            fail("a wrong code signed in")
        } catch (error: PhoneAuthException) {
            assertEquals("invalid_phone_code", error.code)
        }
        // The challenge stays open, so the right code still signs in.
        assertTrue(gateway.verifyCode(challenge.challengeId, smsCode(challenge.normalizedPhone)).sessionToken.startsWith("birdy_"))
    }
}
