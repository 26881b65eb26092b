package com.draritro.birdy.service.update

// Notifies only when the candidate is newer and also raises the minor component.
internal fun shouldNotifyUpdate(installed: String, candidate: String): Boolean {
    fun parts(value: String): List<Long>? { return value.split('.').takeIf { it.size == 3 && it.all { c -> c.isNotEmpty() && c.all(Char::isDigit) } }?.map { it.toLongOrNull() ?: return null } ?: return null }
    val installedParts = parts(installed) ?: return false; val published = parts(candidate) ?: return false
    val first = published.zip(installedParts).firstOrNull { it.first != it.second }
    /**
     * Example: 1.2.9 to 1.3.0 notifies; 1.2.3 to 1.2.4 or to 2.0.0 does not; anything not three
     * numeric parts gives false.
     */
    return first != null && first.first > first.second && published[1] > installedParts[1]
}
