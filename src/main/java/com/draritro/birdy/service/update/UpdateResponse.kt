/*
 * Pairs an update status with a release that defaults to null.
 */
package com.draritro.birdy.service.update

data class UpdateResponse(
    val status: UpdateStatus,
    val release: AppRelease? = null,
)
