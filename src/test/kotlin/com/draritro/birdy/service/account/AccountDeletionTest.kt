/*
 * Drives AccountDeletionViewModel, built by its own factory, against the backend under stubs. A
 * signed-in account with one record and one photo file is deleted. The session, the database rows
 * and the photo directory must then all be gone. The deleted account's token is then put back, and
 * a second deletion must fail while keeping the token and the new record. The database is emptied
 * after the test because it is shared.
 */
package com.draritro.birdy.service.account

import androidx.test.core.app.ApplicationProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.model.Bird
import com.draritro.birdy.service.backend.signIn
import com.draritro.birdy.ui.profile.AccountDeletionState
import com.draritro.birdy.ui.profile.AccountDeletionViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account deletion with the gateway and eraser AccountDeletionViewModel's factory wires, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountDeletionTest {

    private val app = ApplicationProvider.getApplicationContext<BirdyApp>()

    /** AppDatabase is a singleton that outlives each test's app: leave it empty. */
    @After
    fun emptyDatabase() = runBlocking { app.birdRepository.deleteAllForAccountDeletion() }

    private suspend fun delete(): AccountDeletionState {
        // A fresh view model per call, so each deletion starts from its own state flow.
        val viewModel = AccountDeletionViewModel.Factory().create(AccountDeletionViewModel::class.java)
        viewModel.deleteAccount()
        // DELETING states are skipped. The 15-second bound turns a deletion that never settles
        // into a test failure instead of a hang.
        return withTimeout(15_000) { viewModel.state.first { it != AccountDeletionState.DELETING } }
    }

    @Test
    fun deletingTheAccountClearsTheSessionAndLocalDataAndARevokedOneKeepsThem() = runBlocking {
        val session = signIn(app, "13845450006")
        app.birdRepository.insert(Bird(speciesName = "Eurasian Tree Sparrow", createdAt = 1L, photoDate = 1L))
        // The file is written where the import service keeps images, so its removal can be checked
        // below.
        val photo = app.photoImportService.imageFile("p1").apply { parentFile!!.mkdirs(); writeText("jpeg") }

        assertEquals(AccountDeletionState.DELETED, delete())

        assertNull(app.backendSessionStore.sessionToken)
        assertFalse(app.backendSessionStore.isLoggedIn)
        assertTrue(app.birdRepository.fetchAll().isEmpty())
        // Both the whole BirdPhotos directory and the file itself must be gone.
        assertFalse(File(app.filesDir, "BirdPhotos").exists() || photo.exists())

        // The deleted account's token is refused now: the backend fails first, so nothing local goes.
        app.backendSessionStore.sessionToken = session.sessionToken
        // The session is restored by hand, as if the device still held it.
        app.backendSessionStore.isLoggedIn = true
        app.birdRepository.insert(Bird(speciesName = "Eurasian Tree Sparrow", createdAt = 1L, photoDate = 1L))
        // The backend refuses the deleted account's token, so the deletion reports FAILED.
        assertEquals(AccountDeletionState.FAILED, delete())
        assertEquals(session.sessionToken, app.backendSessionStore.sessionToken)
        // The token and the new record survive the failed attempt.
        assertEquals(1, app.birdRepository.fetchAll().size)
    }
}
