/*
 * Enumerates the three values an UpdateStatus can hold.
 */
package com.draritro.birdy.service.update

enum class UpdateStatus { AVAILABLE, CURRENT, INCOMPATIBLE }
