/*
 * An immutable snapshot of update check, notice, download and install status, which starts with
 * nothing loaded.
 */
package com.draritro.birdy.service.update

data class AppUpdateState(
    val loaded: Boolean = false,
    val response: UpdateResponse? = null,
    val hasVersionNotice: Boolean = false,
    val checking: Boolean = false,
    val checkFailed: Boolean = false,
    val unread: Boolean = false,
    val download: UpdateDownload = UpdateDownload(),
    val preparingInstall: Boolean = false,
    val installFailed: Boolean = false,
    val releaseWithdrawn: Boolean = false,
) {
    /**
     * Null when response is null or carries no release.
     */
    val release: AppRelease? get() = response?.release
}
