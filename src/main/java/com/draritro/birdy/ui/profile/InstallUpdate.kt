package com.draritro.birdy.ui.profile

import android.content.Context

import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.update.AppRelease
import com.draritro.birdy.service.update.AppUpdateRepository

private suspend fun installUpdate(
    repository: AppUpdateRepository,
    locale: String?,
    installPackage: ((AppRelease) -> Unit)?,
    context: Context
) {
    repository.initialize()
    // A null locale throws here. A null release returns without installing.
    val release = repository.prepareInstall(locale!!) ?: return
    try {
        // Use the caller's installer when given, otherwise launch the system install intent
        if (installPackage != null) {
            installPackage(release)
        } else {
            context.startActivity(
                BirdyApp.getInstance().updateDownloads.installIntent(release)
            )
        }
    } catch (_: Exception) {
        // Any exception from either installer marks installation unavailable instead of
        // propagating.
        repository.installationUnavailable()
    }
}
