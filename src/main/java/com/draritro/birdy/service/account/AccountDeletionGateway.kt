/*
 * Contract for asking a remote service to delete the account that owns a session token.
 */
package com.draritro.birdy.service.account

interface AccountDeletionGateway {
    suspend fun deleteAccount(sessionToken: String)
}
