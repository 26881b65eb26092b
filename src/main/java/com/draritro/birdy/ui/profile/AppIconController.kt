package com.draritro.birdy.ui.profile

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the app-icon selection state machine.
 *
 * The launcher-alias boundary sits behind [AppIconSystem], so this class is plain Kotlin.
 *
 * Call [refresh] to sync [currentOption] with the system's current alias; call [select]
 * when the user picks an icon and handle the result. If [select] returns FAILED,
 * [currentOption] does not advance, so the UI never marks a state that never took effect.
 */
class AppIconController(private val system: AppIconSystem) {

    /**
     * Seeded from the system at construction, so an unknown alias starts as the bulbul default.
     */
    private val _currentOption = MutableStateFlow(AppIconOption.fromAlias(system.currentAliasClassName))
    val currentOption: StateFlow<AppIconOption> = _currentOption.asStateFlow()
    private val _issue = MutableStateFlow<AppIconControllerIssue?>(null)
    val issue: StateFlow<AppIconControllerIssue?> = _issue.asStateFlow()

    /**
     * Re-reads the system-side alias and syncs [currentOption].
     *
     * Always clears any lingering local issue: the system state is the only authority.
     */
    fun refresh() {
        _currentOption.value = AppIconOption.fromAlias(system.currentAliasClassName)
        _issue.value = null
    }

    /**
     * Attempts to switch the launcher icon. Three outcomes:
     * - [AppIconSelectionResult.LOCKED]: [policy] does not unlock the option; the
     *   alias is never changed.
     * - [AppIconSelectionResult.SUCCESS]: the option is already current, or the
     *   system reports the requested alias as current after the switch.
     * - [AppIconSelectionResult.FAILED]: the switch was refused or did not take
     *   effect. [currentOption] is left untouched.
     */
    fun select(option: AppIconOption, policy: AppIconUnlockPolicy): AppIconSelectionResult {
        // The lock is checked first, so a current but locked option still reports LOCKED.
        if (!policy.isUnlocked(option)) {
            _issue.value = AppIconControllerIssue.LOCKED
            return AppIconSelectionResult.LOCKED
        }
        // Already current means no system call, and any earlier issue is cleared.
        if (option == _currentOption.value) {
            _issue.value = null
            return AppIconSelectionResult.SUCCESS
        }
        val didEnable = system.setCurrentAliasClassName(option.aliasClassName)
        // Re-read rather than trusting didEnable alone; both must agree before currentOption
        // moves.
        val actualAlias = AppIconOption.fromAlias(system.currentAliasClassName)
        return if (didEnable && actualAlias == option) {
            _currentOption.value = actualAlias
            _issue.value = null
            AppIconSelectionResult.SUCCESS
        } else {
            // currentOption keeps the previous option, and the issue stays set until a refresh or
            // a later successful select.
            _issue.value = AppIconControllerIssue.FAILED
            AppIconSelectionResult.FAILED
        }
    }
}
