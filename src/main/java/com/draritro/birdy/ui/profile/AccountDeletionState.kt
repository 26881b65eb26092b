package com.draritro.birdy.ui.profile

/** Progress and terminal state for backend-first account deletion. */
enum class AccountDeletionState { IDLE, DELETING, FAILED, DELETED }
