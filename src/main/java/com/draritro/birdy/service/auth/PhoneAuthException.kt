/*
 * An exception that carries a string code, which also serves as its message.
 */
package com.draritro.birdy.service.auth

class PhoneAuthException(
    val code: String,
) : Exception(code)
