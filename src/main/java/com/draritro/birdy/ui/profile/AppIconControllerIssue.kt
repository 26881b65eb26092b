package com.draritro.birdy.ui.profile

/**
 * Profile-local recoverable app-icon states driven by the observed-species unlock projection.
 */
enum class AppIconControllerIssue {
    /**
     * Set when the policy refuses an option.
     */
    LOCKED,
    /**
     * Set when the switch did not take effect.
     */
    FAILED,
}
