/*
 * The stages a tracked update download moves through.
 */
package com.draritro.birdy.service.update

enum class DownloadPhase { IDLE, DOWNLOADING, PAUSED, VERIFYING, READY, FAILED }
