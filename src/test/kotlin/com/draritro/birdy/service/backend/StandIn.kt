package com.draritro.birdy.service.backend

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.auth.BackendPhoneAuthGateway
import com.draritro.birdy.service.auth.PhoneAuthSession
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The SMS code the backend stand-in last printed to its log for this phone. */
internal fun smsCode(normalizedPhone: String): String =
    File("stubs/.run/stub.log").readLines().last { it.startsWith("SMS to $normalizedPhone: code ") }.substringAfterLast(' ')

/** Signs in at the stand-in with the printed code and stores the session as PhoneLoginViewModel does. */
internal fun signIn(app: BirdyApp, phone: String): PhoneAuthSession = runBlocking {
    val gateway = BackendPhoneAuthGateway()
    val challenge = gateway.requestCode(phone)
    gateway.verifyCode(challenge.challengeId, smsCode(challenge.normalizedPhone)).also {
        app.backendSessionStore.sessionToken = it.sessionToken
        app.backendSessionStore.userId = it.userId
        app.backendSessionStore.isLoggedIn = true
    }
}

/** A plain photo; needs native graphics so that it compresses to a real JPEG. */
internal fun photo(color: Int = Color.rgb(40, 120, 200)): Bitmap =
    Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

/** Runs the main looper (and its clock) until [done], for work the app launches on Dispatchers.Main. */
internal fun waitOnMainLooper(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(10)
    }
}
