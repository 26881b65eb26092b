/*
 * Lists the three stages a phone login passes through, in order.
 */
package com.draritro.birdy.ui.auth

enum class LoginStep {
    PHONE_ENTRY,
    CODE_ENTRY,
    LOGGED_IN,
}
