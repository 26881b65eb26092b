/*
 * Exercises BirdyApp's identification, entitlement and encyclopedia services against the running
 * backend under stubs, after signing in through it. The client keeps its own daily count in shared
 * preferences under "day" and "used"; the tests read and preset those keys directly. The backend
 * keeps a separate count, which the entitlement snapshot reports. The tests check how a successful
 * identification raises both counts. A refusal by the client limit counts nothing on either side.
 * An unauthorized answer clears the stored session.
 */
package com.draritro.birdy.service.backend

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.identification.ClientDailyIdentificationUsageStore
import com.draritro.birdy.service.identification.DailyIdentificationLimitService
import com.draritro.birdy.service.identification.IdentificationError
import com.draritro.birdy.service.identification.IdentificationRequest
import com.draritro.birdy.service.identification.RecognitionMode
import com.draritro.birdy.service.identification.SubscriptionPlan
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** BirdyApp's backend services against the running stand-in (stubs/). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackendServicesTest {

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()
    /**
     * The same preferences file the client usage store writes, opened here to read its count
     * directly.
     */
    private val usagePrefs = app.getSharedPreferences(ClientDailyIdentificationUsageStore.PREFS_NAME, Context.MODE_PRIVATE)

    private fun clientUsed() = usagePrefs.getInt("used", 0)

    @Test
    fun signedInUserIdentifiesABirdAndTheUsageIsCounted() = runBlocking {
        // The random last four digits make it unlikely that a number from an earlier run, with its
        // used quota, comes back.
        val session = signIn(app, "1384545" + (1000..9999).random())
        app.entitlementStore.refresh()
        // refresh must complete before snapshot holds a value; the !! fails the test if it
        // doesn't.
        val before = app.entitlementStore.snapshot.value!!
        assertEquals(session.userId, before.userId)
        // The billing stand-in answers unpaid.
        assertEquals(SubscriptionPlan.FREE, before.entitlement.plan)
        assertFalse(before.entitlement.isActive)
        // The usage read is the free plan's advanced quota.
        assertEquals(0 to 3, before.usage.used to before.usage.limit)

        val result = app.identificationService.identify(photo())

        // If the checklist has no exact match for the returned name, exactMatch gives null and the
        // assertion fails.
        assertEquals(result.latinName, app.birdChecklist.exactMatch(result.latinName!!)?.latinName)
        // The basic identification adds one to the client count.
        assertEquals(1, clientUsed())

        // The advanced path uploads the photo to a slot, then identifies it; the backend's count comes back.
        val advanced = app.identificationService.identify(photo(), IdentificationRequest(mode = RecognitionMode.ADVANCED))
        assertEquals(advanced.latinName, app.birdChecklist.exactMatch(advanced.latinName!!)?.latinName)
        // The advanced call used 1 of the free plan's 3, leaving 2. Because used was 0 before, the
        // earlier default-mode call did not raise this count.
        assertEquals(1 to 2, app.entitlementStore.snapshot.value!!.usage.let { it.used to it.remaining })
        // Both modes raise the client count: 1, then 2.
        assertEquals(2, clientUsed())
    }

    @Test
    fun quotaRefusalsReachTheCallerAndLeaveNoUseCounted() = runBlocking {
        signIn(app, "13845450004")
        // Today's client limit already spent, as the app would have recorded it: refused before any request.
        usagePrefs.edit()
            .putString("day", LocalDate.now(ZoneId.of("Asia/Shanghai")).toString())
            .putInt("used", DailyIdentificationLimitService.DEFAULT_DAILY_LIMIT)
            .commit()
        try {
            app.identificationService.identify(photo())
            fail("identified past the daily limit")
        } catch (error: IdentificationError.QuotaExceeded) {
            assertEquals(DailyIdentificationLimitService.CLIENT_DAILY_IDENTIFICATION_FEATURE, error.quota.feature)
            // The refusal reports the client feature with nothing remaining.
            assertEquals(0, error.quota.usage.remaining)
        }
        app.entitlementStore.refresh()
        // No request went out, so the backend's count for this user is still 0 and the client
        // count is unchanged.
        assertEquals(0, app.entitlementStore.snapshot.value!!.usage.used)
        assertEquals(DailyIdentificationLimitService.DEFAULT_DAILY_LIMIT, clientUsed())
    }

    @Test
    fun unauthorizedAnswerClearsTheSession() = runBlocking {
        val store = app.backendSessionStore
        // A stored session the backend rejects. The advanced mode sends it to the backend, which
        // answers unauthorized.
        store.sessionToken = "birdy_revoked_session_token"
        store.userId = "usr_revoked"
        store.isLoggedIn = true
        try {
            app.identificationService.identify(photo(), IdentificationRequest(mode = RecognitionMode.ADVANCED))
            fail("a revoked session identified")
        } catch (error: IdentificationError) {
            assertEquals(IdentificationError.Unauthorized, error)
        }
        // The Unauthorized answer wipes the token, the user id and the login flag, and counts no
        // client use.
        assertNull(store.sessionToken)
        assertNull(store.userId)
        assertFalse(store.isLoggedIn)
        assertEquals(0, clientUsed())
    }

    @Test
    fun encyclopediaEntryLoadsAndAnUnknownSpeciesIsUnavailable() = runBlocking {
        signIn(app, "13845450005")
        // The species id comes from the shipped checklist, so the encyclopedia must know the
        // checklist's ids.
        val speciesId = app.birdChecklist.exactMatch("Alcedo atthis")!!.speciesId!!

        val entry = app.encyclopediaService.fetch(speciesId)

        assertEquals("Alcedo atthis", entry.names.scientific)
        assertEquals("普通翠鸟", entry.names.chinese)
        assertTrue(entry.sections["overview"]!!.isNotBlank())
        try {
            // An unknown id surfaces as IllegalStateException with the message
            // encyclopedia_unavailable.
            app.encyclopediaService.fetch(999_999)
            fail("an unknown species loaded")
        } catch (error: IllegalStateException) {
            assertEquals("encyclopedia_unavailable", error.message)
        }
    }
}
