/*
 * Exception that carries a short account-deletion failure code as its message.
 */
package com.draritro.birdy.service.account

class AccountDeletionException(
    val code: String,
) : Exception(code)
