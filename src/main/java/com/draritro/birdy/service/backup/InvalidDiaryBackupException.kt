/*
 * Signals invalid diary backup content, and handlers for IllegalArgumentException also catch it.
 */
package com.draritro.birdy.service.backup

internal class InvalidDiaryBackupException(message: String) : IllegalArgumentException(message)
