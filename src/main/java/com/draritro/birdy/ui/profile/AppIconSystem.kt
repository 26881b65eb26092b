/*
 * Reads and switches the launcher alias; AppIconController re-reads it after every switch attempt.
 */
package com.draritro.birdy.ui.profile

interface AppIconSystem {
    val currentAliasClassName: String?
    fun setCurrentAliasClassName(aliasClassName: String): Boolean
}
