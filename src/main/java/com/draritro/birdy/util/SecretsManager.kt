package com.draritro.birdy.util

/**
 * Keys of the third-party recognition services. This build ships no key material, so both are
 * blank; nothing reachable from the app constructs those services.
 */
object SecretsManager {
    val arkAPIKey: String = ""
    val dongniaoAPIKey: String = ""
}
